package com.syrera.habar.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The display name the provider gives for uri, else the last segment of its path.
     */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? segment : "";
    }

    /**
     * "azan.mp3" becomes "azan"; a name without an extension is returned as it is.
     */
    public static String stripFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
