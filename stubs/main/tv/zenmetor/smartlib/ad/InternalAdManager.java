/* Stand-in for the ad SDK's internal ad manager (see engine.CoreSingleton): keeps the consent settings. */
package tv.zenmetor.smartlib.ad;

import android.content.Context;
import android.util.Log;
import tv.zenmetor.smartlib.engine.CoreEngine;

public class InternalAdManager {
    private static final String TAG = "BpkInternalAdMgr";
    private Object consentSettings;

    public InternalAdManager(Context context, CoreEngine engine) {
    }

    public void initOnSameThread() {
        Log.d(TAG, "initOnSameThread");
    }

    public void init() {
        Log.d(TAG, "init");
    }

    public void release() {
        Log.d(TAG, "release");
    }

    public void setConsentSettings(Object settings) {
        Log.d(TAG, "consent settings: " + settings);
        consentSettings = settings;
    }

    public Object getConsentSettings() {
        return consentSettings;
    }
}
