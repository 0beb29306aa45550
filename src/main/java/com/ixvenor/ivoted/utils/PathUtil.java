package com.ixvenor.ivoted.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/**
 * Finds the file behind a Uri that a gallery hands back.
 */
public class PathUtil {

    /**
     * Takes a file Uri, a media content Uri (its _data column) or an image of the media documents
     * provider; any other Uri, or one with no row, throws URISyntaxException.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Its document id reads "image:<id of the row in the media store>"
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
        }
        if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(contentUri,
                    new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        throw new URISyntaxException(uri.toString(), "No file behind this Uri");
    }
}
