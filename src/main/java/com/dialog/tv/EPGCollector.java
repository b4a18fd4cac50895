/*
 * Opens the SQLite file epg.db for program guide entries, with a shows table and a unique index
 * over program UID, start and end, so each program slot is stored at most once. Any version
 * change, up or down, drops the table and rebuilds it empty.
 */
package com.dialog.tv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EPGCollector extends SQLiteOpenHelper {

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE shows (ID INTEGER PRIMARY KEY AUTOINCREMENT, PROGRAM_UID TEXT, PROGRAM_NAME TEXT, NAME TEXT, DESC TEXT, START TEXT, END TEXT)";

    private static final String SQL_CREATE_INDEXES =
            "CREATE UNIQUE INDEX uniq on shows (PROGRAM_UID, START, END)";

    /**
     * Changing this value makes the next open clear every stored show through onUpgrade.
     */
    public static final int DATABASE_VERSION = 15;
    public static final String DATABASE_NAME = "epg.db";

    public EPGCollector(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_INDEXES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the stored data and recreate the schema
        db.execSQL("DROP TABLE shows");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the drop-and-recreate path; SQLiteOpenHelper's default onDowngrade
        // would throw instead.
        onUpgrade(db, oldVersion, newVersion);
    }

}
