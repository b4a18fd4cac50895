/*
 * Drives the Robolectric application through package and time broadcasts, a local content provider
 * registered under the notifications authority, a model switch and a firmware upgrade. It checks
 * the native layer's call log and the upgrade listener's log lines. Time moves only through the
 * paused main looper, via idle, so delayed work runs only when a test advances it.
 */
package com.dialog.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import nativehost.NativeLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** Broadcasts, TV notifications, the screensaver and the firmware upgrade reaching their ends. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the paused main looper's clock by the given time and runs every task due by then; 0
     * runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void packageAndTimeBroadcastsReachTheNativeLayerAndAppsCanBeLaunched() {
        IntentReceiver receiver = new IntentReceiver(app);
        // Given a service class name, launchApplication starts that service, which the shadow
        // application records as the next started service.
        receiver.launchApplication("a.b", "a.b.Service");
        assertEquals("a.b.Service", shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:a.b")));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Receivers run on the main looper, so nothing is recorded until it is idled. Two package
        // broadcasts give two onPackagesChanged calls, while the three time broadcasts together
        // give only two onTimeChanged calls.
        idle(0);
        assertEquals(Arrays.asList("onPackagesChanged()", "onPackagesChanged()", "onTimeChanged()", "onTimeChanged()"),
                NativeLayer.calls());
    }

    /**
     * Answers every query with the same three keys: the first and third have four fields split by
     * "|", and the second has only two.
     */
    public static class Notifications extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{"sbn_key"});
            rows.addRow(new Object[]{"0|com.app|7|tag"});
            rows.addRow(new Object[]{"short|key"});
            rows.addRow(new Object[]{"0|com.other|9|x"});
            // Registers the notification URI so that a notifyChange under it marks the cursor as
            // changed.
            rows.setNotificationUri(getContext().getContentResolver(), uri);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void tvNotificationsReachTheNativeLayerWhereTheProviderExists() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = UniqObserver.NOTIF_CONTENT_URI.getAuthority();
        provider.packageName = "com.android.tv.notifications";
        PackageInfo tv = new PackageInfo();
        tv.packageName = provider.packageName;
        tv.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(tv);
        // Installing a package that lists the provider makes it findable through the package
        // manager, and creating the provider binds the authority to Notifications.
        Robolectric.buildContentProvider(Notifications.class).create(provider.authority);

        new UniqObserver(app);
        // Idles 30 s of main-looper time so anything UniqObserver posts with a delay of up to 30 s
        // runs before the change is sent.
        idle(30000);
        // The change is sent on a child path, "/count", of the notifications URI.
        app.getContentResolver().notifyChange(Uri.parse(UniqObserver.NOTIF_CONTENT_URI + "/count"), null);
        idle(0);
        // "7;9;" is the third field of each four-part key, each followed by a semicolon;
        // "short|key" adds nothing.
        assertEquals(Collections.singletonList("onNotificationsChanged(7;9;)"), NativeLayer.calls());
    }

    @Test
    public void withoutTheProviderOrOnOrbitMallNothingIsRegistered() {
        // Neither call may reach the native layer: the first has no provider package installed,
        // and the second runs with the model set to OrbitMall.
        new UniqObserver(app).getNotifications();
        ShadowBuild.setModel("OrbitMall");
        new UniqObserver(app).getNotifications();
        idle(30000);
        assertTrue(NativeLayer.calls().isEmpty());
    }

    @Test
    public void theFirmwareUpgradeReachesTheServiceAndReportsToTheListener() {
        CytetorUpgrade upgrade = new CytetorUpgrade(app);
        // idle(0) runs what the constructor posted before the upgrade starts.
        idle(0);
        upgrade.startCytetorUpgrade("/data/fw.img", "5d41402abc4b2a76b9719d911017c592");
        // The expected lines are the current and new arguments, a download of 0 of 0, and the
        // ready message, in that order.
        assertEquals(Arrays.asList("cur: /data/fw.img new: 5d41402abc4b2a76b9719d911017c592",
                "down size: 0 total: 0", "fm ready"), messages("OnHyUpgradeListener"));
    }

    /**
     * Collects the message text of every log item for the tag, in logged order.
     */
    static java.util.List<String> messages(String tag) {
        java.util.List<String> messages = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
