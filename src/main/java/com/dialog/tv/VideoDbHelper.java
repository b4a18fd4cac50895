/*
 * Creates the SQLite file video.db with one table whose name and columns come from the given
 * VideoContract. The table has an autoincrementing integer _ID followed by twenty TEXT columns. A
 * schema version change throws the table away and builds it anew.
 */
package com.dialog.tv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The suggestion table that UniqProvider fills with the native layer's search results: _id and
 * every column VideoContract names.
 */
public class VideoDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "video.db";

    private final VideoContract mVideoContract;

    public VideoDbHelper(Context context, VideoContract videoContract) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mVideoContract = videoContract;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        VideoContract c = mVideoContract;
        String[] columns = {c.COLUMN_CATEGORY, c.COLUMN_NAME, c.COLUMN_DESC, c.COLUMN_VIDEO_URL,
                c.COLUMN_BG_IMAGE_URL, c.COLUMN_STUDIO, c.COLUMN_CARD_IMG, c.COLUMN_CONTENT_TYPE,
                c.COLUMN_IS_LIVE, c.COLUMN_VIDEO_WIDTH, c.COLUMN_VIDEO_HEIGHT,
                c.COLUMN_AUDIO_CHANNEL_CONFIG, c.COLUMN_PURCHASE_PRICE, c.COLUMN_RENTAL_PRICE,
                c.COLUMN_RATING_STYLE, c.COLUMN_RATING_SCORE, c.COLUMN_PRODUCTION_YEAR,
                c.COLUMN_DURATION, c.COLUMN_ACTION, c.COLUMN_ACTION_EXTRAS};
        // Every column is declared TEXT, including numbers such as width or year. The result has
        // the form CREATE TABLE <table> (<_ID> INTEGER PRIMARY KEY AUTOINCREMENT, <category> TEXT,
        // ..., <action extras> TEXT).
        StringBuilder sql = new StringBuilder("CREATE TABLE " + c.TABLE_NAME + " (" + c._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored rows are lost on any version change, since the old table is dropped before
        // onCreate runs again.
        db.execSQL("DROP TABLE IF EXISTS " + mVideoContract.TABLE_NAME);
        onCreate(db);
    }
}
