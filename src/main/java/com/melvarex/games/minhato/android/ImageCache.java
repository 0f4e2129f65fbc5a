/*
 * Stores bitmaps under string names so callers can check for them, fetch them and drop them.
 */
package com.melvarex.games.minhato.android;

import android.graphics.Bitmap;

public interface ImageCache
{
	public abstract void put(String name, Bitmap value);
	public abstract boolean contains(String name);
	public abstract void remove(String name);
	public abstract Bitmap get(String name);
}
