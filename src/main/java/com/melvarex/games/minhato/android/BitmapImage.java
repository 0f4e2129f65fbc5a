package com.melvarex.games.minhato.android;

import android.graphics.Bitmap;

import com.melvarex.games.api.Bounded;

/**
 * An image backed by a bitmap.
 */
public class BitmapImage implements Bounded {
	private Bitmap bitmap = null;

	/**
	 * Create the image with a bitmap.
	 * 
	 * @param bitmap  the bitmap for this image
	 */
	public BitmapImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	@Override
	public int getHeight() {
		// A null bitmap measures as 0 by 0.
		if (bitmap != null) {
			return bitmap.getHeight();
		}
		
		return 0;
	}
	
	@Override
	public int getWidth() {
		if (bitmap != null) {
			return bitmap.getWidth();
		}

		return 0;
	}
	
	@Override
	public boolean isEmpty() {
		// This is true exactly when there is no bitmap to draw.
		return bitmap == null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
