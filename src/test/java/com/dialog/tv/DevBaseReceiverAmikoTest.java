/*
 * Checks that, on the product set below, DevBaseReceiver turns the fake-standby and
 * fake-standby-up broadcasts into native-layer notifications with codes 2 and 3, in the order
 * sent.
 */
package com.dialog.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.Arrays;
import nativehost.NativeLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** On the Amiko products; its own sandbox, so DevBaseReceiver reads the product afresh. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "amiko")
public class DevBaseReceiverAmikoTest {

    @Test
    public void fakeStandbyBroadcastsReachTheNativeLayer() {
        // The product is set before the receiver is built and before any broadcast arrives.
        ShadowBuild.setProduct("p230_1G");
        Application app = RuntimeEnvironment.getApplication();
        new DevBaseReceiver(app);
        app.sendBroadcast(new Intent(DevBaseConstants.FULAN_FAKESTANDBY_INTENT_ACTION));
        app.sendBroadcast(new Intent(DevBaseConstants.FULAN_FAKESTANDBY_UP_INTENT_ACTION));
        // Broadcasts are delivered through the main looper, so it is run until idle before the
        // recorded calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onDevBaseNotifyNative(2)", "onDevBaseNotifyNative(3)"), NativeLayer.calls());
    }
}
