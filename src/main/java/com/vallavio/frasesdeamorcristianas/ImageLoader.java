package com.vallavio.frasesdeamorcristianas;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Hands out the app's asset images, keyed by asset path, from a cache shared by every screen.
 */
public final class ImageLoader {
    private static ImageLoader instance;
    private final LruCache<String, BitmapDrawable> cache = new LruCache<>(64);
    final Context context;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached image of the asset, or null after starting the task that loads it.
     */
    public BitmapDrawable load(String url, ImageLoadTask task) {
        BitmapDrawable cached = cache.get(url);
        if (cached == null) {
            task.execute();
        }
        return cached;
    }

    void put(String url, BitmapDrawable image) {
        cache.put(url, image);
    }
}
