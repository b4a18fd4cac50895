/*
 * Logs each of the three upgrade callbacks with its arguments under one tag and answers true to
 * every one. Whichever side calls it over Binder always gets an accepting result.
 */
package com.cytetor.ihyupgrade;

import android.os.RemoteException;
import android.util.Log;

public class OnHyUpgradeListener extends IHyUpgradeListener.Stub {
    private static final String TAG = "OnHyUpgradeListener";

    @Override
    public boolean onNewFirmware(String curVersion, String newVersion) throws RemoteException {
        Log.d(TAG, "cur: " + curVersion + " new: "+ newVersion);
        return true;
    }

    @Override
    public boolean onFrimwareDownloading(int downloadSize, int totalSize) throws RemoteException {
        Log.d(TAG, "down size: " + downloadSize + " total: " + totalSize);
        return true;
    }

    @Override
    public boolean onFirmwareReady() throws RemoteException {
        Log.d(TAG, "fm ready");
        return true;
    }
}
