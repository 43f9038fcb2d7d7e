/*
 * Stand-in for the device's SMS store (the telephony provider behind authority "sms"). These
 * machines have no phone and no telephony provider, so this is a local substitute written from
 * the app's callers only (messages.messagesfragment inserts into content://sms/sent and queries
 * content://sms?simple=true; SmsReceiver inserts into content://sms/inbox). It is not in the
 * manifest: a test or run registers it as a phone would have it, with
 * Robolectric.setupContentProvider(SmsProvider.class, "sms").
 *
 * Rows live in memory. Columns: _id, address, body, type (1 inbox, 2 sent), date (epoch millis),
 * read, status. URIs: content://sms (all rows; query parameters such as simple=true are accepted
 * and ignored), content://sms/inbox, content://sms/sent, content://sms/<_id>. Queries return every
 * matching row newest first (by date, then _id), like a phone; selection and sortOrder are
 * ignored; a projection, if given, picks and orders the columns.
 */
package com.calberia.extracking.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";
    public static final int TYPE_INBOX = 1;
    public static final int TYPE_SENT = 2;

    /** Every column of a row, in the order a query without projection returns them. */
    public static final String[] COLUMNS = {"_id", "address", "body", "type", "date", "read", "status"};

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Which rows a URI names: null type and id for all rows, a type for a box, an id for one row.
     */
    private static final class Target {
        Integer type;
        Long id;
    }

    private static Target target(Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<String> segments = uri.getPathSegments();
        Target t = new Target();
        if (segments.isEmpty()) {
            return t;
        }
        if (segments.size() == 1) {
            String s = segments.get(0);
            if ("inbox".equals(s)) {
                t.type = TYPE_INBOX;
                return t;
            }
            if ("sent".equals(s)) {
                t.type = TYPE_SENT;
                return t;
            }
            try {
                t.id = Long.parseLong(s);
                return t;
            } catch (NumberFormatException e) {
                // falls through to the error below
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean matches(ContentValues row, Target t) {
        if (t.id != null && !t.id.equals(row.getAsLong("_id"))) {
            return false;
        }
        return t.type == null || t.type.equals(row.getAsInteger("type"));
    }

    private static long longOf(ContentValues row, String key) {
        Long value = row.getAsLong(key);
        return value != null ? value : 0L;
    }

    /** Newest first: larger date first, then larger _id first. */
    private static final Comparator<ContentValues> NEWEST_FIRST = new Comparator<ContentValues>() {
        @Override
        public int compare(ContentValues a, ContentValues b) {
            int byDate = Long.compare(longOf(b, "date"), longOf(a, "date"));
            return byDate != 0 ? byDate : Long.compare(longOf(b, "_id"), longOf(a, "_id"));
        }
    };

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri);
        String[] columns = projection == null || projection.length == 0 ? COLUMNS : projection;
        for (String column : columns) {
            if (!Arrays.asList(COLUMNS).contains(column)) {
                throw new IllegalArgumentException("No such column: " + column);
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : getRows()) {
            if (!matches(row, t)) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        return t.id != null ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }

    /**
     * Stores a message. The box of the URI decides the type (inbox 1, sent 2); on content://sms
     * the values' type is used, 1 if absent. date defaults to now, read to 0, status to -1.
     * Returns content://sms/<_id>.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.id != null) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues in = values == null ? new ContentValues() : values;
        ContentValues row = new ContentValues();
        long id;
        synchronized (this) {
            id = nextId++;
            row.put("_id", id);
            row.put("address", in.getAsString("address"));
            row.put("body", in.getAsString("body"));
            Integer type = t.type != null ? t.type : in.getAsInteger("type");
            row.put("type", type != null ? type : TYPE_INBOX);
            Long date = in.getAsLong("date");
            row.put("date", date != null ? date : System.currentTimeMillis());
            Integer read = in.getAsInteger("read");
            row.put("read", read != null ? read : 0);
            Integer status = in.getAsInteger("status");
            row.put("status", status != null ? status : -1);
            rows.add(row);
        }
        Uri result = Uri.withAppendedPath(BASE_URI, Long.toString(id));
        notifyChange(uri);
        return result;
    }

    /** Deletes the rows the URI names; selection is ignored. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = 0;
        synchronized (this) {
            for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
                if (matches(it.next(), t)) {
                    it.remove();
                    count++;
                }
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Sets the given columns (not _id) on the rows the URI names; selection is ignored. Unknown
     * columns throw IllegalArgumentException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (values == null || values.size() == 0) {
            return 0;
        }
        for (String key : values.keySet()) {
            if ("_id".equals(key) || !Arrays.asList(COLUMNS).contains(key)) {
                throw new IllegalArgumentException("Cannot update column " + key);
            }
        }
        int count = 0;
        synchronized (this) {
            for (ContentValues row : rows) {
                if (matches(row, t)) {
                    row.putAll(values);
                    count++;
                }
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * A copy of every stored row, newest first (as a query of content://sms returns them), for a
     * test or run to read. Keys are the COLUMNS; _id and date are Long, type, read and status
     * Integer, address and body String.
     */
    public synchronized List<ContentValues> getRows() {
        List<ContentValues> copy = new ArrayList<>(rows.size());
        for (ContentValues row : rows) {
            copy.add(new ContentValues(row));
        }
        Collections.sort(copy, NEWEST_FIRST);
        return copy;
    }
}
