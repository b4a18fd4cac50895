/*
 * Launches the launcher activity under Robolectric, runs the main looper so posted start work
 * finishes, then checks that the programme guide database file exists. It feeds two permission
 * results and pauses the activity. The native layer must then have seen exactly four calls, in
 * order: app state true at start, one permission result per request, and app state false on pause.
 */
package com.dialog.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import nativehost.NativeLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startCreatesTheComponentsAndReportsAppStateAndPermissions() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        // Start work is posted to the main looper; without idling it, the database check could run
        // before the file is created.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getDatabasePath(EPGCollector.DATABASE_NAME).exists());

        // Request 1 has one denied entry and the expected list reports it as false; request 2, all
        // granted, reports true.
        activity.onRequestPermissionsResult(1, new String[]{"a", "b"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(2, new String[]{"a"}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause();

        List<String> expected = Arrays.asList("appStateChangedResult(true)", "permissionGrantedResult(false)",
                "permissionGrantedResult(true)", "appStateChangedResult(false)");
        assertEquals(expected, NativeLayer.calls());
    }
}
