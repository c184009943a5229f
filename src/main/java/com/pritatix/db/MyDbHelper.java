/*
 * Keeps one process-wide SQLiteOpenHelper for the QR-code table. getInstance creates it once, and
 * the framework runs onCreate on the first database open to build the table. closeDB closes the
 * shared connection but keeps the instance.
 */
package com.pritatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The small database of album QR codes (see QrCodeDao), apart from the provider's database.
 */
public class MyDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "qr_code.db";
    private static final int DATABASE_VERSION = 1;

    private static MyDbHelper instance;

    private MyDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized MyDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the singleton does
            // not keep an activity or service alive.
            instance = new MyDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The group id column is UNIQUE, so the database rejects a second row for the same group.
        db.execSQL("CREATE TABLE " + QrCodeDao.TABLE_NAME + " ("
                + QrCodeDao.QR_COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + QrCodeDao.QR_GROUPID + " TEXT UNIQUE, "
                + QrCodeDao.QR_QRSHORTCODE + " TEXT, "
                + QrCodeDao.QR_SHARESHORTCODE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes the open connection; the next get*Database() call opens it again.
     */
    public synchronized void closeDB() {
        close();
    }
}
