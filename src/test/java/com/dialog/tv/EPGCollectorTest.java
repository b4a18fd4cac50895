/*
 * Checks the EPG store's shows table. A second show with the same PROGRAM_UID, START and END is
 * rejected, and onUpgrade leaves the table empty but still usable.
 */
package com.dialog.tv;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EPGCollectorTest {

    /**
     * END is START with "9" appended, so "100" gives "1009". Two shows with the same uid and start
     * therefore share program, start and end.
     */
    static void addShow(SQLiteDatabase db, String uid, String name, String desc, String start) {
        ContentValues show = new ContentValues();
        show.put("PROGRAM_UID", uid);
        show.put("PROGRAM_NAME", "channel " + uid);
        show.put("NAME", name);
        show.put("DESC", desc);
        show.put("START", start);
        show.put("END", start + "9");
        // insertOrThrow raises the constraint error instead of returning -1, which the expected
        // exception relies on.
        db.insertOrThrow("shows", null, show);
    }

    @Test(expected = SQLiteConstraintException.class)
    public void showsAreUniqueByProgramStartAndEnd() {
        SQLiteDatabase db = new EPGCollector(RuntimeEnvironment.getApplication()).getWritableDatabase();
        addShow(db, "1", "News", "Daily news", "100");
        addShow(db, "1", "News again", "", "100");
    }

    @Test
    public void aVersionChangeDropsAndRecreatesTheStore() {
        EPGCollector collector = new EPGCollector(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = collector.getWritableDatabase();
        addShow(db, "1", "News", "Daily news", "100");
        // Calls onUpgrade directly with the version raised by one, as a schema change would.
        collector.onUpgrade(db, EPGCollector.DATABASE_VERSION, EPGCollector.DATABASE_VERSION + 1);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM shows", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        // Adding the same show again succeeds, showing that the table came back empty and
        // writable.
        addShow(db, "1", "News", "Daily news", "100");
    }
}
