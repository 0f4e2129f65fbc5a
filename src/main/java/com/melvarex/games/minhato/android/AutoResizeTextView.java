package com.melvarex.games.minhato.android;

import com.melvarex.games.minhato.R;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;


/**
 * Text view that auto adjusts text size to fit within the view. If the text
 * size equals the minimum text size and still does not fit, append with an
 * ellipsis.
 */

public class AutoResizeTextView extends AppCompatTextView {
	/**
	 * Listener that responds to a change in the text size of an
	 * AutoResizeTextView.
	 */
	public interface OnResizeListener {
		/**
		 * Called when a resize occurs on the TextView.
		 * 
		 * @param textView  the TextView that was resized
		 * @param oldSize  the old size of the text in the TextView
		 * @param newSize  the new size of the text in the TextView
		 */
		public void onResize(TextView textView, float oldSize, float newSize);
	}
	
	/**
	 * Set by a size or text change and cleared at the end of resizeText. It makes onLayout resize
	 * even when the bounds did not change.
	 */
	private boolean dirty = false;
	private boolean addEllipsis = true;
	/**
	 * All sizes are in pixels. originalTextSize is the size restored on each text change, and the
	 * min and max bound the search.
	 */
	private float originalTextSize, maxTextSize = 128, minTextSize = 6;
	private float lineSpacingMultiplier = 1.0f, lineSpacingExtra = 0.0f;
	private OnResizeListener listener;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// This captures the size from XML or style, so resetTextSize can return to it.
		originalTextSize = getTextSize();
	}

	/*
	 * Measures the height of the text when laid out at the given width and
	 * text size.
	 */
	private int measureTextHeight(CharSequence text, TextPaint paint,
			int width, float textSize) {
		// The paint is copied so that measuring at trial sizes leaves the view's own text size
		// untouched.
		TextPaint drawPaint = new TextPaint(paint);
		drawPaint.setTextSize(textSize);

		return new StaticLayout(text, drawPaint, width, Alignment.ALIGN_NORMAL,
				lineSpacingMultiplier, lineSpacingExtra, true).getHeight();
	}

	/**
	 * Restores the original text size.
	 */
	public void resetTextSize() {
		// originalTextSize stays 0 until the constructor body assigns it, so calls made while the
		// superclass is being built do nothing.
		if (originalTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
		}
	}
	
	/**
	 * Re-size the font so the specified text fits in the text box assuming
	 * the text box is the specified height.
	 * 
	 * @param targetWidth  the width for the text box
	 * @param targetHeight  the height for the text box
	 */
	public void resizeText(int targetWidth, int targetHeight) {
		CharSequence text = getText();
		// Do not resize if the view does not have dimensions or there is no
		// text or if the original text size has not been initialized.
		if (text == null || text.length() == 0
				|| targetHeight <= 0 || targetWidth <= 0
				|| originalTextSize == 0) {
			return;
		}
	
		// Get the text view's paint object
		TextPaint textPaint = getPaint();
	
		// Store the current text size.
		float oldTextSize = textPaint.getTextSize();
	
		// Search between the minimum and maximum text sizes
		float high = maxTextSize, low = minTextSize;

		// Try the middle value and keep splitting the difference.
		float target = (high + low) / 2f;
		int textHeight = measureTextHeight(text, textPaint,
				targetWidth, target);

		// This is a binary search that stops after 29 probes or once the range is under 1px. With
		// the defaults of 6 to 128, the first probe is 67 and the range falls below 1px after 7
		// halvings.
		for (int i = 1; i < 30 && high - low > 1.0f; ++i) {
			// low moves up only to sizes that fit and high moves down only to sizes that overflow,
			// so low ends as the largest fitting size found.
			if (textHeight > targetHeight) {
				high = target;
			} else {
				low = target;
			}
			
			target = (high + low) / 2f;

			// Measure the new middle value.
			textHeight = measureTextHeight(text, textPaint,
					targetWidth, target);
		}
		
		// The last measurement was at target rather than low, so low is measured again.
		textHeight = measureTextHeight(text, textPaint, targetWidth, low);

		// If the text still does not fit at the minimum size, truncate it
		// with an ellipsis.
		if (addEllipsis && low == minTextSize && textHeight > targetHeight) {
			TextPaint drawPaint = new TextPaint(textPaint);
			drawPaint.setTextSize(low);

			StaticLayout lines = new StaticLayout(
					text, drawPaint, targetWidth, Alignment.ALIGN_NORMAL,
					lineSpacingMultiplier, lineSpacingExtra, false);
			if (lines.getLineCount() > 0) {
				/*
				 * Get the last line that is visible and require ellipsis. If 
				 * negative, require no text
				 */
				int lastLine = lines.getLineForVertical(targetHeight) - 1;
				if (lastLine < 0) {
					setText("");
				} else {
					int start = lines.getLineStart(lastLine);
					int end = lines.getLineEnd(lastLine);
					float lineWidth = lines.getLineWidth(lastLine);
					float ellipsisWidth = drawPaint.measureText("...");

					// Characters are dropped from the end of that line until the line plus "..."
					// fits within targetWidth.
					while (targetWidth < lineWidth + ellipsisWidth) {
						lineWidth = drawPaint.measureText(text.subSequence(
								start, --end).toString());
					}
					
					// R.string.ellipsis is a format string that receives all text up to the
					// shortened end.
					setText(String.format(getResources().getString(
							R.string.ellipsis), text.subSequence(0, end)));
				}
			}
		}

		// Set the text size.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, low);

		// Reapply the line spacing.
		setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
	
		if (listener != null) {
			listener.onResize(this, oldTextSize, low);
		}

		// setText above runs onTextChanged, which sets dirty. Clearing it last keeps the truncated
		// text from being resized again on the next layout.
		dirty = false;
	}
	
	public boolean getAddEllipsis() {
		return addEllipsis;
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public float getMinTextSize() {
		return minTextSize;
	}
	
	/**
	 * Override - Detects when this TextView has undergone a layout change for
	 * any reason.
	 * 
	 * @param changed  if true, then this TextView's dimensions have changed
	 * @param l  the left offset
	 * @param t  the top offset
	 * @param r  the right offset
	 * @param b  the bottom offset
	 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if (changed || dirty) {
			// This passes the content area, which is the bounds minus compound padding on each
			// side.
			resizeText(r - l - getCompoundPaddingLeft()
					- getCompoundPaddingRight(), b - t
					- getCompoundPaddingBottom() - getCompoundPaddingTop());
    	}
        
		super.onLayout(changed, l, t, r, b);
    }

    /**
	 * Detects when the size of the text view is changed.
	 * 
	 * @param w  the new width of the view
	 * @param h  the new height of the view
	 * @param oldw  the old width of the view
	 * @param oldh  the old height of the view
	 */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			// This only marks the view; the resize happens in the following onLayout.
			dirty = true;
		}
    }
    
	/**
	 * Responds to a change in text.
	 * 
	 * @param text  the text for the view
	 * @param start  the start of the changed text
	 * @param before  the length of the replaced text
	 * @param after  the length of the new text
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
	    dirty = true;
		// Each text change starts from the original size so shorter text can grow back, and dirty
		// makes the next layout fit it.
		resetTextSize();
	}
	
	/**
	 * Set if the text view should add ellipsis (default TRUE).
	 * 
	 * @param addEllipsis  if TRUE, add ellipsis when minimum text size has been
	 * reached and the text does not fit in the view
	 */
	public void setAddEllipsis(boolean addEllipsis) {
		this.addEllipsis = addEllipsis;
	}
	
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		
		this.lineSpacingMultiplier = mult;
		this.lineSpacingExtra = add;
	}

	/**
	 * Sets the maximum text size for the view.
	 * 
	 * @param maxTextSize  the maximum text size
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestLayout();
		invalidate();
	}

	/**
	 * Set the lower text size limit and invalidate the view.
	 * 
	 * @param minTextSize  the minimum text size to use
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Sets the listener listening for a resize event.
	 * 
	 * @param listener  the listener for this view
	 */
	public void setOnResizeListener(OnResizeListener listener) {
		this.listener = listener;
	}

	/**
	 * Override the set text size to update our internal reference values.
	 * 
	 * @param size  the desired size
	 */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// Any explicit size becomes the base that resetTextSize restores, including sizes set by
		// resizeText.
		originalTextSize = getTextSize();
	}

	/**
	 * Override the set text size to update our internal reference values.
	 * 
	 * @param unit  the desired dimension unit
	 * @param size  the desired size in the given units
	 */
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		originalTextSize = getTextSize();
	}
}
