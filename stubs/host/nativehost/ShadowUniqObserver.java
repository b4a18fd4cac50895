/* Native layer stand-in (see NativeLayer): UniqObserver's native. */
package nativehost;

import com.dialog.tv.UniqObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UniqObserver.class)
public class ShadowUniqObserver {
    @Implementation
    protected void onNotificationsChanged(String notifications) {
        NativeLayer.log("onNotificationsChanged", notifications);
    }
}
