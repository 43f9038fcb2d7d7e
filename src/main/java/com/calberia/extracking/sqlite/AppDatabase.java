package com.calberia.extracking.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calberia.extracking.sqlite.dao.MessagesDao;

/**
 * The app's local SQLite store of chat messages. One instance per application, shared by the
 * messaging service's background saves and the chat screen.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "extracking.db";
    /**
     * Raising this runs onUpgrade, which deletes every saved message.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Read and written only inside the synchronized getAppDatabase.
     */
    private static AppDatabase INSTANCE;

    private final Context appContext;
    private final MessagesDao messagesDao;

    private AppDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
        // The DAO is built once per helper, so it always works on this helper's database.
        this.messagesDao = new MessagesDao(this);
    }

    /**
     * Returns the single instance, built on the application context. A different application
     * (a new process, or each Robolectric test) gets a new instance on its own files.
     */
    public static synchronized AppDatabase getAppDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        if (appContext == null) {
            appContext = context;
        }
        if (INSTANCE == null || INSTANCE.appContext != appContext) {
            if (INSTANCE != null) {
                // The old helper is closed before one is opened on the new application's files.
                INSTANCE.close();
            }
            INSTANCE = new AppDatabase(appContext);
        }
        return INSTANCE;
    }

    public MessagesDao MessagesDao() {
        return messagesDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MessagesDao.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops the table with all saved messages and makes it again empty.
        db.execSQL("DROP TABLE IF EXISTS " + MessagesDao.TABLE);
        onCreate(db);
    }
}
