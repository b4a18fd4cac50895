/*
 * The start command (see README): launches the app's launcher activity under Robolectric, the
 * Android host here, with -Dapp.url as the launching intent's data, runs its main looper in step
 * with the clock for -Dapp.seconds (default 10) and prints the app's log to the console.
 */
package nativehost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.dialog.tv.LauncherActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("app.url", "");
        if (!url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        ActivityController<LauncherActivity> app = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        app.pause().stop().destroy();
    }
}
