/*
 * Stand-in for the device's SMS store (the telephony provider behind authority "sms"). These
 * machines have no phone and no telephony provider, so this is a local substitute written from
 * the app's callers only (messages.messagesfragment inserts into content://sms/sent and queries
 * content://sms?simple=true; SmsReceiver inserts into content://sms/inbox). It is not in the
 * manifest: a test or run registers it as a phone would have it, with
 * Robolectric.setupContentProvider(SmsProvider.class, "sms").
 *
 * Rows live in memory, with the columns _id, address, body, type (1 inbox, 2 sent), date, read
 * and status. A query returns every row, newest first, like a phone.
 */
package com.calberia.extracking.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsProvider extends ContentProvider {

    public static final int TYPE_INBOX = 1;
    public static final int TYPE_SENT = 2;
    static final String[] COLUMNS = {"_id", "address", "body", "type", "date", "read", "status"};

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Unlike the telephony provider, selection and sortOrder are ignored, so every row is
        // returned.
        for (ContentValues row : getRows()) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Stores a message in the box the URI names (inbox or sent). */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1);
        row.put("type", "sent".equals(uri.getLastPathSegment()) ? TYPE_SENT : TYPE_INBOX);
        rows.add(row);
        return Uri.withAppendedPath(uri, row.getAsString("_id"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The telephony provider deletes matching rows; this removes nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Every stored row, newest first, for a test or run to read. */
    public synchronized List<ContentValues> getRows() {
        List<ContentValues> newestFirst = new ArrayList<>();
        for (ContentValues row : rows) {
            newestFirst.add(0, new ContentValues(row));
        }
        return newestFirst;
    }
}
