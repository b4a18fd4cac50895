/* Native layer stand-in (see NativeLayer): DevBaseReceiver's native. */
package nativehost;

import com.dialog.tv.DevBaseReceiver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(DevBaseReceiver.class)
public class ShadowDevBaseReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected void onDevBaseNotifyNative(String res) {
        NativeLayer.log("onDevBaseNotifyNative", res);
    }
}
