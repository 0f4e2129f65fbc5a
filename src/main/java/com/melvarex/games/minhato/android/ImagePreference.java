/*
 * Shows an image in a settings row with a custom layout. The first drawable comes from an XML
 * attribute, and setImage makes the row rebind only when the new image differs from the current
 * one.
 */
package com.melvarex.games.minhato.android;

import com.melvarex.games.minhato.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;


public class ImagePreference extends Preference {
	private Drawable image;
	
	public ImagePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ImagePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.image_preference);

		TypedArray attributes = context.obtainStyledAttributes(
				attrs, R.styleable.ImagePreference, defStyle, 0);
		image = attributes.getDrawable(R.styleable.ImagePreference_image);
		attributes.recycle();
	}

	public Bitmap getBitmap() {
		// Requires the current drawable to be a BitmapDrawable, and requires one to have been set.
		return ((BitmapDrawable)image).getBitmap();
	}
	
	public void setImage(BitmapDrawable newImage) {
		// Setting null counts as a change only when an image was set before.
		if (newImage == null && image != null
				|| newImage != null && !newImage.equals(image)) {
			image = newImage;
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ImageView imageView = (ImageView)view.findViewById(R.id.image);
		// A null image leaves the view's previous drawable in place.
		if (imageView != null && image != null) {
			imageView.setImageDrawable(image);
		}
	}
}
