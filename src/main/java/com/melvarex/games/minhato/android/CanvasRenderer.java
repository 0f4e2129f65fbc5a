package com.melvarex.games.minhato.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.melvarex.games.api.Bounded;
import com.melvarex.games.api.Renderer;
import com.melvarex.games.api.Settings;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Rect2;

/**
 * The Renderer implementation for Android Canvases.
 */

public class CanvasRenderer implements Renderer {
	/**
	 * Indexed by column - 1, so columns must run from 1 to 12. Column 0 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] MONTH_NAMES = new String[] {
		"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
		"NOV", "DEC"
	};
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint selectedPaint;
	private Paint normalPaint;
	private Paint textPaint;
	private float textAscent;
	private Paint badgePaint;
	private Rect frameRect = new Rect();
	private Rect cellRect = new Rect();
	private Rect textBounds = new Rect();
	private Rect2 area;
	private Canvas canvas;

	/**
	 * Constructs a Renderer that draws on the given canvas.
	 * 
	 * @param canvas  the canvas to draw on
	 * @param area  the size of the area to draw
	 */
	public CanvasRenderer(Canvas canvas, Rect area) {
		this.canvas = canvas;
		this.area = new Rect2(area.left, area.top, area.right, area.bottom);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFFAADD00);
		strokePaint.setStrokeWidth(2);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0x40AADD00);
		selectedPaint = new Paint();
		selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		selectedPaint.setColor(0x60AADD00);
		normalPaint = new Paint();
		normalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		normalPaint.setColor(0xA06E6A5B);
		textPaint = new Paint();
		// The text size is the longer side divided by 38. For example, a 1920x1080 area gives
		// about 50.5px.
		if (area.width() > area.height()) {
			textPaint.setTextSize(area.width() / 38f);
		} else {
			textPaint.setTextSize(area.height() / 38f);
		}
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		// FontMetrics reports ascent as negative. Its absolute value is the distance from the top
		// of the text to the baseline, and it is used to place the baseline inside a badge.
		textAscent = Math.abs(textPaint.getFontMetrics().ascent);
		badgePaint = new Paint();
	}
	
	@Override
	public Rect2 getViewport() {
		return area;
	}

	/**
	 * Draws a circle of the specified radius and paint.
	 * 
	 * @param cx  the x position of the center of the circle
	 * @param cy  the y position of the center of the circle
	 * @param radius  the radius of the circle
	 * @param paint  the paint to use to draw the circle
	 */
	public void drawCircle(float cx, float cy, int radius, Paint paint) {
		canvas.drawCircle(cx, cy, radius, paint);
	}

	@Override
	public void drawAt(int x, int y, Bounded solid) {
		// solid must be a BitmapImage with a non-null bitmap.
		BitmapImage image = (BitmapImage)solid;
		
		canvas.drawBitmap(image.getBitmap(), x, y, null);
	}

	/**
	 * Draws the specified rectangle using the given paint.
	 * 
	 * @param r  the rectangle to draw
	 * @param paint  the paint to use
	 */
	public void drawRect(Rect r, Paint paint) {
		canvas.drawRect(r, paint);
	}
	
	@Override
	public void drawUnit(Piece piece, int left, int top, int right, int bottom) {
		Rect2 pieceBounds = piece.getBounds();
		String text = Integer.toString(piece.getRow());

		/*
		 * NOTE:
		 * getTextBounds() reports the upper-left corner as (0, -ascent) and
		 * the lower-right corner as (width, descent).
		 */
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// The badge colour depends on the mask: 0 gives grey, values below 1 << 6 (64) give
		// yellow, and anything else gives green.
		badgePaint.setColor(piece.getMask() == 0 ? 0xccc0c0c0 :
			piece.getMask() < (1 << 6) ? 0xccffff80 : 0xcc80ff80);
		// Badge padding scales with the sprite. For example, a 70x100 sprite gets dx 10 and dy 10.
		int dx = piece.getSpriteWidth() / 7;
		int dy = piece.getSpriteHeight() / 10;
		
		cellRect.left = left + 4;
		cellRect.top = top + 4;
		cellRect.right = left + textBounds.width() + dx;
		cellRect.bottom = pieceBounds.top
				+ textBounds.height() + dy;
		canvas.drawRect(cellRect, badgePaint);
		canvas.drawText(text, cellRect.left + 1,
				cellRect.top + textAscent - 1, textPaint);

		text = MONTH_NAMES[piece.getColumn() - 1];
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// The second badge, holding the month name, sits 4px in from the right and bottom edges.
		cellRect.left = right - textBounds.width() - dx;
		cellRect.top = bottom - textBounds.height() - dy;
		cellRect.right = right - 4;
		cellRect.bottom = bottom - 4;
		canvas.drawRect(cellRect, badgePaint);
		canvas.drawText(text, cellRect.left + 5,
				cellRect.top + textAscent - 1, textPaint);
	}

	/**
	 * Draws a list item, either its background and graphic or its text label.
	 * 
	 * @param item  the Settings to draw
	 * @param bounds  the bounding box of the item
	 * @param selected  selected state of the item
 	 * @param style  0 to draw the background and graphic, any other value to
	 * draw the text label
	 */
	@Override
	public void drawGroup(Settings item, Rect2 bounds,
			boolean selected, int style) {
		// Any exception is logged and swallowed, so a failing item can be left partly drawn while
		// the caller carries on.
		try {
    		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    		BitmapImage image = (BitmapImage)item.getAvatar();
			// Canvas cannot draw a recycled bitmap, so such items get the plain background or
			// label.
			if (image == null || image.getBitmap() == null
					|| image.getBitmap().isRecycled()) {
    			if (style == 0) {
    				canvas.drawRect(bounds.left, bounds.top, bounds.right,
    						bounds.bottom, normalPaint);
    			} else {
    				String text = item.getLabel();
    				Rect textBounds = new Rect();
    				textPaint.getTextBounds(text, 0, text.length(), textBounds);
    				// Two passes with opposite shadow offsets put a glow on both sides, yellow
    				// when selected and white otherwise. The shadow is then cleared so other text
    				// drawn with textPaint has none.
    				textPaint.setShadowLayer(4, 2, 2, selected ? 0xffffff00 : 0xffffffff);
    				canvas.drawText(item.getLabel(),
    						(float)bounds.left + (bounds.getWidth() - textBounds.width()) / 2,
    						bounds.bottom - fontMetrics.descent, textPaint);
    				textPaint.setShadowLayer(4, -2, -2, selected ? 0xffffff00 : 0xffffffff);
    				canvas.drawText(item.getLabel(),
    						(float)bounds.left + (bounds.getWidth() - textBounds.width()) / 2,
    						bounds.bottom - fontMetrics.descent, textPaint);
    				textPaint.clearShadowLayer();
                }
    			
    			return;
    		}
    		
    		RectF imageRect = new RectF(bounds.left, bounds.top,
    				bounds.right, bounds.bottom);
    		// The image is letterboxed to keep its ratio. For example, a 200x100 image in bounds
    		// 100 high gives an inset of (100 - 50) / 2 = 25, and a 100x200 image in bounds 80
    		// wide gives an inset of (80 - 40) / 2 = 20.
    		float ratio = (float)image.getWidth() / (float)image.getHeight();
    		if (ratio > 1.0f) {
    			// Wider than tall: shrink vertically to keep the aspect ratio
    			int inset = (int)(bounds.getHeight()
    					- bounds.getHeight() / ratio) / 2;
    			imageRect.top += inset;
    			imageRect.bottom -= inset;
    		} else if (ratio < 1.0f) {
    			// Taller than wide: shrink horizontally to keep the aspect ratio
    			int inset = (int)(bounds.getWidth()
    					- bounds.getWidth() * ratio) / 2;
    			imageRect.left += inset;
    			imageRect.right -= inset;
    		}
    		if (style == 0) {
    			canvas.drawRect(bounds.left, bounds.top,
    					bounds.right, bounds.bottom,
    					selected ? selectedPaint : normalPaint);
    			canvas.drawBitmap(image.getBitmap(), null, imageRect, strokePaint);
    		} else {
				String text = item.getLabel();
				Rect textBounds = new Rect();
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				textPaint.setShadowLayer(4, 2, 2, selected ? 0xffffff00 : 0xffffffff);
    			canvas.drawText(text,
    					bounds.left + (bounds.getWidth() - textBounds.width()) / 2,
    					bounds.bottom - fontMetrics.descent, textPaint);
				textPaint.setShadowLayer(4, -2, -2, selected ? 0xffffff00 : 0xffffffff);
    			canvas.drawText(text,
    					bounds.left + (bounds.getWidth() - textBounds.width()) / 2,
    					bounds.bottom - fontMetrics.descent, textPaint);
				textPaint.clearShadowLayer();
            }
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Exception: "
					+ e.getLocalizedMessage());
		}
	}
	
	/**
	 * Draw the specified text onto the view at the position given by coordinates
	 * {@code x} and {@code y} and with the specified paint.
	 *
	 * @param text  the text to draw
	 * @param x  the x coordinate of the left corner of the text
	 * @param y  the y coordinate of the bottom of the text
	 * @param paint  the paint to use
	 */
	public void drawText(String text, float x, float y, Paint paint) {
		canvas.drawText(text, x, y, paint);
	}

	@Override
	public void drawHighlight(Rect2 view) {
		// The frame is drawn rather than clipped: two 2px strokes 1px apart, then a translucent
		// fill inset inside them.
		frameRect.top = view.top;
		frameRect.bottom = view.bottom;
		frameRect.left = view.left;
		frameRect.right = view.right;
		canvas.drawRect(frameRect, strokePaint);
		frameRect.inset(1, 1);
		canvas.drawRect(frameRect, strokePaint);
		frameRect.inset(1, 1);
		canvas.drawRect(frameRect, fillPaint);
	}
}
