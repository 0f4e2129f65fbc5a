package com.melvarex.games.minhato.android.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.melvarex.games.minhato.core.AppState;

/**
 * Receives a downloaded bitmap on the handler's thread, caches it by URL and shows it if the view
 * was not reused meanwhile.
 */
public class ImageLoadHandler extends Handler {

    private int id;
    private ImageView imageView;

    public ImageLoadHandler(int id, ImageView imageView) {
        super();
        this.id = id;
        this.imageView = imageView;
    }

    @Override
    public void handleMessage(Message message) {
        String imageUrl = message.getData().getString("url");
        Bitmap bitmap = (Bitmap) message.getData().getParcelable("image");

        // The bitmap is cached even when the view has moved on, so the next getView for that user
        // gets it from the cache.
        if (!AppState.imageCache.contains(imageUrl)) {
            AppState.imageCache.put(imageUrl, bitmap);
        }

        // Only set the image if the view still matches id,
        // since it might have changed if the user has scrolled
        // the view outside the visible bounds.
        if ((Integer) imageView.getTag() != this.id) {
            return;
        }

        imageView.setImageBitmap(bitmap);
    }
}
