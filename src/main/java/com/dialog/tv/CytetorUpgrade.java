/*
 * Binds to an external upgrade service and asks it to start an upgrade from a file path and an MD5
 * string. Binding is asynchronous: mIHyUpgrade stays null until onServiceConnected runs and
 * becomes null again on disconnect. startCytetorUpgrade therefore reaches the service only after
 * the connection callback has fired.
 */
package com.dialog.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cytetor.ihyupgrade.IHyUpgrade;
import com.cytetor.ihyupgrade.OnHyUpgradeListener;

public class CytetorUpgrade {

    private IHyUpgrade mIHyUpgrade;
    private static final String TAG = "[cytetor-upgrade]";

    public CytetorUpgrade(Context con) {
        Log.d(TAG, "Cytetor upgrade class constructed!");
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.cytetor.hyupgradeservice", "com.cytetor.hyupgradeservice.HyUpgradeService");
        intent.setComponent(comp);
        // Flags 0 omit BIND_AUTO_CREATE, so this bind does not start the service itself; the
        // connection completes only once that service is running.
        con.bindService(intent, mServConn, 0);
    }

    public void startCytetorUpgrade(String path, String md5) {
        try {
            Log.d(TAG, "Cytetor start upgrade: " + path + " " + md5);
            boolean res = false;
            // With no connection yet, the call is skipped and res stays false, which the log below
            // then reports.
            if (mIHyUpgrade != null) {
                res = mIHyUpgrade.startUpgrade(new OnHyUpgradeListener(), path, md5);
            } else {
                Log.w(TAG, "Cytetor service not ready!");
            }
            Log.d(TAG, "Cytetor upgrade started: " + res);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection mServConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface wraps the raw binder in the upgrade interface so its calls go across
            // processes.
            mIHyUpgrade = IHyUpgrade.Stub.asInterface(iBinder);
            Log.d(TAG, "Cytetor service created");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIHyUpgrade = null;
            Log.d(TAG, "Cytetor service destroyed");
        }
    };
}
