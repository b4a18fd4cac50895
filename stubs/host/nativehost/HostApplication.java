/*
 * The Android host's application for every run and test (robolectric.properties): it stands the
 * device's firmware-upgrade service up where CytetorUpgrade binds to it, and starts the media
 * framework with no media known.
 */
package nativehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import com.cytetor.hyupgradeservice.HyUpgradeService;
import org.robolectric.Robolectric;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowTrackedMediaPlayer.reset();
        ComponentName upgrade = new ComponentName("com.cytetor.hyupgradeservice",
                HyUpgradeService.class.getName());
        Intent intent = new Intent().setComponent(upgrade);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, upgrade,
                Robolectric.setupService(HyUpgradeService.class).onBind(intent));
    }
}
