/*
 * Maps Messages objects to rows of the messages table and back, through the SQLiteOpenHelper it is
 * given. insertAll writes any number of rows in one transaction, and getAll reads every row back
 * ordered by the autoincrement id, which is never copied into the entity. TABLE and CREATE_TABLE
 * are public so the helper can create and drop the table.
 */
package com.calberia.extracking.sqlite.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calberia.extracking.sqlite.entity.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the messages table. Values always go through ContentValues, never into the
 * SQL text.
 */
public class MessagesDao {
    public static final String TABLE = "messages";
    private static final String COL_ID = "id";
    private static final String COL_TO = "toExtrackingID";
    private static final String COL_FROM = "fromExTrackingID";
    private static final String COL_MESSAGE = "message";
    private static final String COL_MESSAGE_FROM = "messageFrom";
    private static final String COL_MESSAGE_DATE = "messageDate";
    private static final String COL_IS_IMAGE = "isImage";
    private static final String COL_IMAGE = "image";

    /**
     * SQLite assigns id on each insert, and isImage holds 0 or 1 with 0 as its default.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_TO + " TEXT, "
            + COL_FROM + " TEXT, "
            + COL_MESSAGE + " TEXT, "
            + COL_MESSAGE_FROM + " TEXT, "
            + COL_MESSAGE_DATE + " TEXT, "
            + COL_IS_IMAGE + " INTEGER NOT NULL DEFAULT 0, "
            + COL_IMAGE + " TEXT)";

    /**
     * Order matters: getAll reads the cursor by position, from index 0 for COL_TO to 6 for
     * COL_IMAGE. Changing this array means changing those indices too.
     */
    private static final String[] COLUMNS = {COL_TO, COL_FROM, COL_MESSAGE, COL_MESSAGE_FROM,
            COL_MESSAGE_DATE, COL_IS_IMAGE, COL_IMAGE};

    private final SQLiteOpenHelper helper;

    public MessagesDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Saves the messages in the order given, all or none.
     */
    public void insertAll(Messages... messages) {
        // On first use, the helper may run its onCreate or onUpgrade here.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // With no arguments the loop does nothing, and an empty transaction commits.
            for (Messages m : messages) {
                ContentValues values = new ContentValues();
                values.put(COL_TO, m.getToExtrackingID());
                values.put(COL_FROM, m.getFromExTrackingID());
                values.put(COL_MESSAGE, m.getMessage());
                values.put(COL_MESSAGE_FROM, m.getMessageFrom());
                values.put(COL_MESSAGE_DATE, m.getMessageDate());
                values.put(COL_IS_IMAGE, m.getIsImage() ? 1 : 0);
                values.put(COL_IMAGE, m.getImage());
                // If this throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back the whole call. For example, a failure on the third of three rows leaves
                // none saved.
                db.insertOrThrow(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every saved message, oldest first (the order they were saved).
     */
    public List<Messages> getAll() {
        List<Messages> result = new ArrayList<Messages>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // A null selection returns every row, and ordering by id gives insertion order.
        Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, COL_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                Messages m = new Messages();
                m.setToExtrackingID(cursor.getString(0));
                m.setFromExTrackingID(cursor.getString(1));
                m.setMessage(cursor.getString(2));
                m.setMessageFrom(cursor.getString(3));
                m.setMessageDate(cursor.getString(4));
                // Any nonzero value reads as true.
                m.setIsImage(cursor.getInt(5) != 0);
                m.setImage(cursor.getString(6));
                result.add(m);
            }
        } finally {
            // Closed in finally so that a read error still releases the cursor.
            cursor.close();
        }
        return result;
    }
}
