package com.melvarex.games.minhato.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * A factory used to decode bitmaps scaled down for a given size.
 */
public class BitmapDecoder
{
	/*
	* Calculate an inSampleSize for use in a {@link android.graphics.BitmapFactory.Options Options} object when decoding
	* bitmaps using the decode* methods from {@link android.graphics.BitmapFactory BitmapFactory}. If the image is larger
	* than the requested size, the ratio of its shorter side to the matching requested side is used, truncated to an int.
	*
	* @param options An options object with out* params already populated (run through a decode*
	*            method with inJustDecodeBounds==true
	* @param reqWidth The requested width of the resulting bitmap
	* @param reqHeight The requested height of the resulting bitmap
	* @return The value to be used for inSampleSize
	*/
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		float imageHeight = options.outHeight;
		float imageWidth = options.outWidth;
		int inSampleSize = 1;

		// With a 1200x800 image and a 300x200 request, the shorter side gives 800/200 = 4, and
		// 700/200 would truncate to 3. A ratio below 1 gives 0, which BitmapFactory treats as 1.
		// Values that are not a power of two are rounded down to one by BitmapFactory.
		if (imageHeight > reqHeight || imageWidth > reqWidth)
		{
			// Scale by the shorter side
			float ratio = (imageWidth > imageHeight) ? imageHeight / (float)reqHeight : imageWidth / (float)reqWidth;
			inSampleSize = (int)ratio;
		}

		return inSampleSize;
	}

	/**
	 * Decodes a bitmap from a stream, sampled by the ratio of the expected size to the required size.
	 * @param data	the encoded image
	 * @param expectedWidth	the width of the encoded image
	 * @param expectedHeight	the height of the encoded image
	 * @param requiredWidth	the requested width
	 * @param requiredHeight	the requested height
	 * @return the decoded bitmap
	 */
	public static Bitmap decodeStream(InputStream data, int expectedWidth, int expectedHeight, int requiredWidth, int requiredHeight)
	{
		// Calculate inSampleSize
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.outWidth = expectedWidth;
		bounds.outHeight = expectedHeight;

		// The sizes come from the caller, so no bounds pass reads the stream first. Wrong expected
		// sizes give a wrong sample size.
		bounds.inSampleSize = calculateInSampleSize(bounds, requiredWidth, requiredHeight);

		// Decode bitmap with inSampleSize set
		return BitmapFactory.decodeStream(data, null, bounds);
	}

	/**
	 * Decodes a bitmap from a byte buffer, sampled down towards the specified size.
	 * @param data	the encoded image
	 * @param requiredWidth	the requested width
	 * @param requiredHeight	the requested height
	 * @return the decoded bitmap
	 */
	public static Bitmap decodeBytes(byte[] data, int requiredWidth, int requiredHeight)
	{
		// Calculate inSampleSize
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and decodes no pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

		bounds.inSampleSize = calculateInSampleSize(bounds, requiredWidth, requiredHeight);

		// Decode bitmap with inSampleSize set
		bounds.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
	}
}
