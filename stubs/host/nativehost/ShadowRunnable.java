/* Native layer stand-in (see NativeLayer): com.galrezo.utils.Runnable's native. */
package nativehost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galrezo.utils.Runnable")
public class ShadowRunnable {
    @Implementation
    protected static void allowScreensaver(boolean isAllowed) {
        NativeLayer.log("allowScreensaver", isAllowed);
    }
}
