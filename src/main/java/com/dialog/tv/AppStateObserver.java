/*
 * Relays whether the app is in the foreground: sendAppStateChanged logs the flag, then passes it
 * unchanged to the native method appStateChangedResult.
 */
package com.dialog.tv;

import android.content.Context;
import android.util.Log;

public class AppStateObserver {
    private static final String TAG = "[AppStateObserver-java]";
    private Context mContext;

    public AppStateObserver(Context con) {
        mContext = con;
    }

    public void sendAppStateChanged(boolean isFrontState) {
        Log.i(TAG, "sendAppStateChanged: activated" + isFrontState);
        appStateChangedResult(isFrontState);
    }

    public native void appStateChangedResult(boolean isFrontState);
}
