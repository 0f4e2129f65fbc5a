package com.melvarex.games.minhato.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Changes the typeface for a part of a styled text.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan
{
	private static android.support.v4.util.LruCache<String, Typeface> typefaceCache = new android.support.v4.util.LruCache<String, Typeface>(12);

	private Typeface typeface = null;

	/**
	 * A rich text span that draws its text in a typeface loaded from the assets.
	 * @param context	any context of the application
	 * @param assetPath	the desired typeface (specified by asset path)
	 */
	public CustomTypefaceSpan(Context context, String assetPath)
	{
		typeface = typefaceCache.get(assetPath);
		if (typeface == null)
		{
			// Loaded through the application context so the span keeps no reference to the context
			// passed in. Spans built with the same path after this reuse the stored Typeface.
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
			typefaceCache.put(assetPath, typeface);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setTypeface(typeface);
		// The same typeface and subpixel flag are set when measuring and when drawing, so measured
		// widths match the drawn text.
		ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		paint.setTypeface(typeface);
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
