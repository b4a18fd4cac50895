package com.dialog.tv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's start: creates the Java components that the native UI layer would create and sets
 * them going, then plays the URL given as the launching intent's data.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "[launcher-java]";

    IntentReceiver mIntentReceiver;
    DevBaseReceiver mDevBaseReceiver;
    UniqObserver mUniqObserver;
    AppStateObserver mAppStateObserver;
    PermissionsObserver mPermissionsObserver;
    CytetorUpgrade mCytetorUpgrade;
    EPGCollector mEpgCollector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntentReceiver = new IntentReceiver(this);
        mDevBaseReceiver = new DevBaseReceiver(this);
        new Thread(() -> Log.i(TAG, "DevBase answered " + mDevBaseReceiver.start()), "devbase").start();
        mUniqObserver = new UniqObserver(this);
        mAppStateObserver = new AppStateObserver(this);
        mPermissionsObserver = new PermissionsObserver(this);
        mCytetorUpgrade = new CytetorUpgrade(this);
        mEpgCollector = new EPGCollector(this);
        mEpgCollector.getWritableDatabase();
        Log.i(TAG, "components created");

        Uri url = getIntent().getData();
        Log.i(TAG, "launch url: " + url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAppStateObserver.sendAppStateChanged(true);
    }

    @Override
    protected void onPause() {
        mAppStateObserver.sendAppStateChanged(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        mPermissionsObserver.sendPermissionGrantedResult(granted);
    }
}
