/*
 * The start command (see README): launches the app's launcher activity under Robolectric, the
 * Android host here, with -Dapp.url as the launching intent's data, runs its main looper in step
 * with the clock for -Dapp.seconds (default 10) and prints the app's log to the console.
 * Robolectric's MediaPlayer plays any URL as media of -Dapp.media.duration ms (default 60000,
 * 0 for a live stream), prepared in 100 ms. -Dapp.props=key=value,... sets system properties.
 * -Dapp.model sets the device model (OrbitBox has a DVB tuner); -Dapp.dvb puts programs on air,
 * as frequency=name:audio+audio:subtitle+subtitle,...;... (kHz), and the run then scans them and
 * plays the URL as the native UI would on the first start.
 */
package nativehost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import com.dialog.tv.LauncherActivity;
import com.galrezo.groupplayer.GroupPlayer;
import com.galrezo.seitifplayer.SeiTifPlayer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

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
        int duration = Integer.getInteger("app.media.duration", 60000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 100));
        for (String prop : System.getProperty("app.props", "").split(",")) {
            if (prop.contains("=")) {
                ShadowSystemProperties.override(prop.substring(0, prop.indexOf('=')), prop.substring(prop.indexOf('=') + 1));
            }
        }
        ShadowBuild.setModel(System.getProperty("app.model", Build.MODEL));
        String dvb = System.getProperty("app.dvb", "");
        for (String mux : dvb.split(";")) {
            if (mux.contains("=")) {
                for (String program : mux.substring(mux.indexOf('=') + 1).split(",")) {
                    String[] parts = (program + "::").split(":", -1);
                    SeiTifPlayer.broadcast(Integer.parseInt(mux.substring(0, mux.indexOf('='))), parts[0],
                            parts[1].isEmpty() ? new String[0] : parts[1].split("\\+"),
                            parts[2].isEmpty() ? new String[0] : parts[2].split("\\+"));
                }
            }
        }
        if (!dvb.isEmpty()) {
            intent.setData(null);
        }
        ActivityController<LauncherActivity> app = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        if (!dvb.isEmpty()) {
            GroupPlayer group = ReflectionHelpers.getField(app.get(), "mGroupPlayer");
            group.startDvbtSearch(0, 0);
            group.play(url);
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        app.pause().stop().destroy();
    }
}
