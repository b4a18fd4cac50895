/* Native layer stand-in (see NativeLayer): AppStateObserver's native. */
package nativehost;

import com.dialog.tv.AppStateObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppStateObserver.class)
public class ShadowAppStateObserver {
    @Implementation
    protected void appStateChangedResult(boolean isFrontState) {
        NativeLayer.log("appStateChangedResult", isFrontState);
    }
}
