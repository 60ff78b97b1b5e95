package com.evririo.magazinesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Process-wide disk cache of bitmaps. Each bitmap is stored under the hex hash code of its key.
 */
public final class ImageCache {
    private static ImageCache instance;
    private Context context;
    private DiskLruCache diskCache;

    /**
     * Constructor for class
     *
     * @param context - context
     */
    private ImageCache(Context context) {
        this.context = context;
        initCache(context);
    }

    /**
     * Method ImageCache:getInstance - getInstance of singleton object
     *
     * @param context - context
     *
     * @return instance of object
     */
    public static synchronized ImageCache getInstance(
            Context context) {
        if (instance == null) {
            // The first caller's context is kept for the life of the process.
            instance = new ImageCache(context);
        }

        return instance;
    }

    /**
     * Method ImageCache:isCached - check if item is cached
     *
     * @param keyIn - unique key for item
     *
     * @return true - if item is cached, else - false
     */
    private boolean isCached(String keyIn) {
        boolean cached = false;
        try {
            // Keys are reduced to Integer.hashCode in hex, for example a hash of 255 gives "ff".
            // Two different keys with equal hash codes share one entry, and the first stored
            // bitmap is the one that stays.
            if (diskCache.get(Integer.toHexString(keyIn.hashCode())) != null) {
                cached = true;
            }
        } catch (IOException e) {
            DebugLog.logError("MzSdk:ImageCache", e.getMessage());
        } catch (IllegalStateException e) {
            DebugLog.logError("MzSdk:ImageCache", e.getMessage());
        }
        return cached;
    }

    public static File getCacheDir(Context context) {
        final String cachePath = context.getCacheDir().getAbsolutePath();
        return new File(cachePath + File.separator + "ComEvririoMagazinesdkCache");
    }

    /**
     * Method ImageCache:initCache - initialize cache
     *
     * @param context - context
     */
    private void initCache(Context context) {
        File diskCacheDir = getCacheDir(context);
        try {
            diskCache = DiskLruCache.open(diskCacheDir);
        } catch (IOException e) {
            DebugLog.logError("MzSdk:ImageCache", e.getMessage());
            // An open failure is turned into an unchecked exception, so getInstance can throw.
            throw new RuntimeException(e);
        }
    }

    /**
     * Method ImageCache:cacheBitmap - cache bitmap to cache
     *
     * @param keyIn - unique key for item
     * @param bitmap - bitmap to cache
     *
     * @return key for cached bitmap
     */
    public synchronized String cacheBitmap(String keyIn, Bitmap bitmap) throws IOException {

        String key;

        // A closed cache is reopened. An open cache still has its directory recreated if it was
        // deleted, for example when the system clears app caches.
        if (diskCache.isClosed()) {
            // reinit cache
            initCache(context);
        } else {
            File cacheDir = getCacheDir(context);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }

        // An already cached key returns at once without writing, even if a different bitmap is
        // passed.
        if (isCached(keyIn)) {
            key = Integer.toHexString(keyIn.hashCode());
        } else {
            key = Integer.toHexString(keyIn.hashCode());
            DiskLruCache.Editor editor = diskCache.edit(key);

            // A null editor means the entry could not be opened for writing, for instance because
            // another edit is in progress.
            if (editor == null) {
                throw new IOException("File caching failed - editor is empty");
            }
            OutputStream stream = null;
            try {
                stream = editor.newOutputStream();
                // Stored as PNG; the quality value has no effect for this lossless format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                editor.commit();
                stream.flush();
            } catch (IOException e) {
                editor.abort();
                throw new IOException("File caching failed - writing failed");
            } finally {
                // The journal is flushed on success and on failure alike.
                diskCache.flush();
                if (stream != null) {
                    stream.close();
                }
            }
        }

        return key;
    }
}
