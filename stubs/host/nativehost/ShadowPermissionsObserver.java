/* Native layer stand-in (see NativeLayer): PermissionsObserver's native. */
package nativehost;

import com.dialog.tv.PermissionsObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PermissionsObserver.class)
public class ShadowPermissionsObserver {
    @Implementation
    protected void permissionGrantedResult(boolean res) {
        NativeLayer.log("permissionGrantedResult", res);
    }
}
