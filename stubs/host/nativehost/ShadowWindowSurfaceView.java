/*
 * The device's window system for SurfaceViews: Robolectric's SurfaceView never gets a surface, so
 * its holder's callbacks hear surfaceCreated when the view is attached to a window, as on a device.
 */
package nativehost;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {
    @Override
    @Implementation
    protected void onAttachedToWindow() {
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        // Unlike Android, no surfaceChanged follows surfaceCreated.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
