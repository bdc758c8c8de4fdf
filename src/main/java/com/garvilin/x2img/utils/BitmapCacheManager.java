/*
 * Shares one process-wide BitmapLoader, keyed and fed by image path, among the contexts that
 * register through acquire, and tears it down when the last of them is released. acquire creates
 * the loader and the registration map on first use. release clears the cache, unregisters the
 * context, and when none remain it shuts the loader down and nulls both statics so the next
 * acquire starts fresh. display does nothing until acquire has run.
 */
package com.garvilin.x2img.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

import java.util.HashMap;

public class BitmapCacheManager {

    /**
     * Registered contexts; once release empties it, the loader is shut down. Null before the first
     * acquire and after the last release.
     */
    private static HashMap<Context, String> contextKeys;
    private static BitmapLoader<String, String> loader;

    public static void clearMemory() {
        if (loader != null) {
            loader.clearCache();
            System.gc();
        }
    }

    public static BitmapLoader<String, String> acquire(Context context, String contextKey) {
        if (loader == null) {
            loader = new BitmapLoader<>(calculateCacheSize(context));
            contextKeys = new HashMap<>();
        }
        // HashMap semantics: acquiring again with the same context only replaces its key, so a
        // single release still unregisters it.
        contextKeys.put(context, contextKey);
        return loader;
    }

    public static void release(Context context) {
        if (loader != null) {
            clearMemory();
            contextKeys.remove(context);
            if (contextKeys.isEmpty()) {
                loader.shutdown();
                loader = null;
                contextKeys = null;
            }
        }
    }

    public static void display(AppCompatImageView imageView, String path, BitmapLoader.ImageCallback<String> callback) {
        if (loader != null) {
            // The path serves as both the cache key and the data handed to the callback's
            // loadBitmap.
            loader.load(path, imageView, path, callback);
        }
    }

    public static void removeContext(Context context) {
        if (loader != null) {
            contextKeys.remove(context);
        }
    }

    public static int calculateCacheSize(Context context) {
        if (context != null) {
            // getMemoryClass is in megabytes, so a memory class of 64 gives 1024 * 1024 * 64 / 4 =
            // 16777216 bytes; without a context the fixed 8 MiB below is used.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // a quarter of the app's memory class
            return  1024 * 1024 * manager.getMemoryClass() / 4;
        }
        return 8 * 1024 * 1024;
    }
}
