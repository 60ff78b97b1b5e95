package com.evririo.magazinesdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evririo.magazinesdk.utils.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the notification pictures that ImageCache keeps, by the id in the URI that
 * AndroidUtils.loadNotificationImage builds, so the notification's views can show them.
 */
public final class NotificationImageProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File cacheDir = ImageCache.getCacheDir(getContext());
        final File file = new File(cacheDir, uri.getLastPathSegment());
        // Only the cache's own entries are served.
        if (!cacheDir.equals(file.getParentFile())) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
