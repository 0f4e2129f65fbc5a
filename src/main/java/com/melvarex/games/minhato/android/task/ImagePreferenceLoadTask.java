/*
 * Downloads an image from a URL into the shared AppState image cache on a background thread and
 * shows it in an ImagePreference on the UI thread. doInBackground downloads only when the URL is
 * non-empty and not yet cached, decodes the image to 120 by 120, and returns the cache entry for
 * the URL. onPostExecute hands that bitmap to showBitmap.
 */
package com.melvarex.games.minhato.android.task;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.melvarex.games.minhato.android.BitmapDecoder;
import com.melvarex.games.minhato.android.ImagePreference;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.HttpClients;

import java.lang.ref.WeakReference;

import okhttp3.Request;
import okhttp3.Response;

public class ImagePreferenceLoadTask extends AsyncTask<String, Void, Bitmap> {
    private int thumbWidth = 120;
    private int thumbHeight = 120;
    /**
     * The preference is held weakly so one discarded before the download ends is not kept alive;
     * showBitmap then does nothing.
     */
    private WeakReference<ImagePreference> preferenceRef;

    public ImagePreferenceLoadTask(ImagePreference preference) {
        preferenceRef = new WeakReference<>(preference);
    }

    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Response response = null;
        try {
            String url = urls[0];
            if (!url.isEmpty() && !AppState.imageCache.contains(url)) {
                response = HttpClients.getHttpClient().newCall(new Request.Builder().url(url).get().build()).execute();
                // Only a 200 response replaces the cache entry. Other codes leave the cache
                // untouched, and the lookup below returns whatever it already holds.
                if (response.code() == 200) {
                    AppState.imageCache.remove(url);
                    AppState.imageCache.put(url, BitmapDecoder.decodeBytes(response.body().bytes(), thumbWidth, thumbHeight));
                }
            }
            return AppState.imageCache.get(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally  {
            // Closing in finally releases the response on every path once a call was made,
            // including after an exception.
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null && preferenceRef.get() != null) {
            preferenceRef.get().setImage(new BitmapDrawable(preferenceRef.get().getContext().getResources(), bitmap));
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }
}
