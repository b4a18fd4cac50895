/* Native layer stand-in (see NativeLayer): IntentReceiver's natives. */
package nativehost;

import com.dialog.tv.IntentReceiver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(IntentReceiver.class)
public class ShadowIntentReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected void onPackagesChanged() {
        NativeLayer.log("onPackagesChanged");
    }

    @Implementation
    protected void onTimeChanged() {
        NativeLayer.log("onTimeChanged");
    }
}
