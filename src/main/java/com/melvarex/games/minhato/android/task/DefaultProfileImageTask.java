package com.melvarex.games.minhato.android.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.cache.ImageCache;
import com.melvarex.games.minhato.core.AppState;

/**
 * Task that initializes the image cache and then stores the default profile image in it
 * when it is not there yet.
 */
public class DefaultProfileImageTask extends AsyncTask<Void, Void, Void> {
    private Resources resources;

    public DefaultProfileImageTask(Resources resources) {
        this.resources = resources;
    }

    protected void onPreExecute() {

    }

    /**
     * Disk cache setup runs on the background thread. AppState.imageCache must be an ImageCache,
     * or this cast throws.
     */
    protected Void initCache(Void... params) {
        ((ImageCache) AppState.imageCache).initDiskCache();
        return null;
    }

    /**
     * Runs on the UI thread after initCache, so the cache is ready. An existing "default" entry is
     * kept.
     */
    protected void cacheDefaultImage(Void result) {
        if (AppState.imageCache.get("default") == null) {
            Bitmap profileImage = BitmapFactory.decodeResource(resources, R.drawable.generic_profile);
            AppState.imageCache.put("default", profileImage);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return initCache(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        cacheDefaultImage(result);
    }
}
