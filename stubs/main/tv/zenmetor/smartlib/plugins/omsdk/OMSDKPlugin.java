/* Stand-in for the ad SDK's Open Measurement plugin (see engine.CoreSingleton); nothing is measured. */
package tv.zenmetor.smartlib.plugins.omsdk;

import android.content.Context;
import android.util.Log;
import tv.zenmetor.smartlib.engine.CoreEngine;

public class OMSDKPlugin {
    private static final String TAG = "BpkOMSDK";
    private boolean active;

    public OMSDKPlugin(Context context, CoreEngine engine) {
    }

    public void init() {
        Log.d(TAG, "init");
    }

    public void activate() {
        Log.d(TAG, "activate");
        active = true;
    }

    public void release() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
