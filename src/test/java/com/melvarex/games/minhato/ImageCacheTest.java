/*
 * Checks that ImageCache gives back a stored bitmap from memory, then from its disk cache through
 * a second ImageCache opened under the same name, and that a removal reaches the disk. open builds
 * each cache the way the app does, picture supplies a small bitmap of one colour, and settle waits
 * after each test for the app's background tasks and main looper to finish.
 */
package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvarex.games.minhato.android.cache.ImageCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** cache/ImageCache: memory, then DiskLruCache, as the app opens it (DefaultProfileImageTask runs initDiskCache). */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    static ImageCache open(String name) throws Exception {
        Online.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The stats are registered for the exact path getCacheFile gives for this name, so they
        // must be built from the same app and name as the cache below.
        ShadowStatFs.registerStats(ImageCache.getCacheFile(app, name), 100000, 100000, 100000);   // a device has space
        ImageCache cache = new ImageCache(app, name);
        // initDiskCache must run before any disk lookup; every disk-side assertion below depends
        // on it.
        cache.initDiskCache();
        return cache;
    }

    static Bitmap picture(int color) {
        // 40 by 30 pixels, so the pixel read back at (5, 5) lies inside it.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @After
    public void settle() {
        Online.settle();
    }

    @Test
    public void missThenHitInMemoryThenOnDiskInANewProcess() throws Exception {
        // A name unique to each run gives each run its own disk directory, so an entry left by an
        // earlier run cannot make the first contains true.
        String name = "cache" + System.nanoTime(), url = "https://server.example/images/1-1.png";
        ImageCache cache = open(name);
        assertFalse(cache.contains(url));
        assertNull(cache.get(url));
        Bitmap bitmap = picture(Color.BLUE);
        cache.put(url, bitmap);
        assertSame(bitmap, cache.get(url));
        ImageCache again = open(name);          // empty memory: the disk entry is decoded
        assertTrue(again.contains(url));
        Bitmap fromDisk = again.get(url);
        // A different instance with the same colour at (5, 5) shows the pixels came back from the
        // disk entry.
        assertNotSame(bitmap, fromDisk);
        assertEquals(Color.BLUE, fromDisk.getPixel(5, 5));
        again.remove(url);
        // A third cache opened after remove proves the entry left the disk, not only this
        // instance's memory.
        assertFalse(open(name).contains(url));
    }
}
