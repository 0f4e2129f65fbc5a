/*
 * Downloads an image URL into the shared AppState image cache and shows it in an ImageView, with a
 * placeholder shown meanwhile. The decode size comes from the view's size at construction, or
 * stays 120 by 120 when no view is given. The bitmap is set only if the view still exists and
 * still carries the tag the task was created with.
 */
package com.melvarex.games.minhato.android.task;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvarex.games.minhato.android.BitmapDecoder;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.HttpClients;

import java.lang.ref.WeakReference;

import okhttp3.Request;
import okhttp3.Response;

public class ImageViewLoadTask extends AsyncTask<String, Void, Bitmap> {
    private int thumbWidth = 120;
    private int thumbHeight = 120;
    private int expectedTag;
    private WeakReference<ImageView> imageViewRef;
    private Drawable placeholder;

    public ImageViewLoadTask(int tag, ImageView iv) {
        this.expectedTag = tag;
        imageViewRef = new WeakReference<>(iv);
        if (iv != null) {
            placeholder = iv.getContext().getResources().getDrawable(android.R.drawable.gallery_thumb);
            // The decode size is fixed here from the view's size at construction, not when the
            // download finishes.
            thumbWidth = iv.getWidth();
            thumbHeight = iv.getHeight();
        }
    }

    /**
     * This runs on the UI thread before the download, so the view shows the placeholder until the
     * result arrives.
     */
    protected void onPreExecute() {
        if (imageViewRef != null && imageViewRef.get() != null) {
            imageViewRef.get().setImageDrawable(placeholder);
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Response response = null;
        try {
            String url = urls[0];
            if (!url.isEmpty() && !AppState.imageCache.contains(url)) {
                response = HttpClients.getHttpClient().newCall(new Request.Builder().url(url).get().build()).execute();
                if (response.code() == 200) {
                    // Another task may have cached the same URL during this download, so the old
                    // entry is removed before the new decoded bitmap is stored.
                    if (AppState.imageCache.contains(url)) {
                        AppState.imageCache.remove(url);
                    }
                    AppState.imageCache.put(url, BitmapDecoder.decodeBytes(response.body().bytes(), thumbWidth, thumbHeight));
                }
            }
            return AppState.imageCache.get(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally  {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    protected void showBitmap(Bitmap bitmap) {
        // The view's tag must be an Integer. If it no longer equals expectedTag, the view now
        // shows another item and the bitmap is dropped.
        if (bitmap != null && imageViewRef.get() != null && (int) imageViewRef.get().getTag() == expectedTag) {
            imageViewRef.get().setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }
}
