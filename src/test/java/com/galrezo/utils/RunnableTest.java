/*
 * Runs the utility Runnable once with true and once with false, and expects the native layer to
 * have recorded exactly those two allowScreensaver calls, in that order.
 */
package com.galrezo.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import nativehost.NativeLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunnableTest {
    @Test
    public void screensaverRequestsReachTheNativeLayer() {
        new Runnable(true).run();
        new Runnable(false).run();
        assertEquals(Arrays.asList("allowScreensaver(true)", "allowScreensaver(false)"), NativeLayer.calls());
    }
}
