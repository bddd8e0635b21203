/*
 * Both query forms reduce their arguments to a sort flag, a direction and a limit, and share one
 * row builder that walks the external storage root recursively, so directories are returned as
 * rows too.
 */
package com.velvatra.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the platform's media store (Robolectric has none), registered by the start command
 * and the tests as the host's part: its files are those under the external storage root, with
 * their path (_data), modified date in seconds (date_modified) and mime_type. It reads sorting by
 * date_modified and a limit from query arguments or a "date_modified DESC LIMIT n" sort order.
 */
public class MediaStoreStub extends ContentProvider {

    public static void register() {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        int limit = args == null ? Integer.MAX_VALUE : args.getInt(ContentResolver.QUERY_ARG_LIMIT, Integer.MAX_VALUE);
        String[] columns = args == null ? null : args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        boolean byDate = columns != null && columns.length > 0 && "date_modified".equals(columns[0]);
        boolean descending = args != null && args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, 0)
                == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
        return rows(projection, byDate, descending, limit);
    }

    /**
     * The URI, selection and selection arguments are ignored, so every file is returned, whereas
     * the platform media store filters its rows by the selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String order = sortOrder == null ? "" : sortOrder.toLowerCase();
        int limit = order.contains(" limit ") ? Integer.parseInt(order.substring(order.indexOf(" limit ") + 7).trim()) : Integer.MAX_VALUE;
        return rows(projection, order.startsWith("date_modified"), order.contains(" desc"), limit);
    }

    private Cursor rows(String[] projection, boolean byDate, boolean descending, int limit) {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        if (byDate) {
            Comparator<File> order = Comparator.comparingLong(File::lastModified);
            files.sort(descending ? order.reversed() : order);
        }
        String[] names = projection != null ? projection : new String[]{"_data", "date_modified", "mime_type"};
        MatrixCursor cursor = new MatrixCursor(names);
        for (File file : files.subList(0, Math.min(limit, files.size()))) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                switch (names[i]) {
                    case "_data": row[i] = file.getAbsolutePath(); break;
                    case "date_modified": row[i] = file.lastModified() / 1000; break;
                    case "mime_type": row[i] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(file.getName())); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            out.add(child);
            if (child.isDirectory()) collect(child, out);
        }
    }

    /**
     * Returns null, where the platform media store gives the MIME type of a media item's URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Stores nothing and returns null, whereas the platform media store creates a row and returns
     * its URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Deletes nothing and always reports zero rows, unlike the platform media store.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
