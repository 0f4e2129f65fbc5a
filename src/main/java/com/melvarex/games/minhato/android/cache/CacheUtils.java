/*
 * Helpers that return the context's external cache directory and report whether external storage
 * is currently mounted, so callers can choose where on-device cache files live.
 */
package com.melvarex.games.minhato.android.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheUtils {

	public static File getExternalCacheDir (Context context) {
		return context.getExternalCacheDir();
	}

	public static boolean isExternalStorageMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}   
}
