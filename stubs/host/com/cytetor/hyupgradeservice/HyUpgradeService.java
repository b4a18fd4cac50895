/*
 * Stand-in for the device's firmware-upgrade service (com.cytetor.hyupgradeservice), which is not
 * here: it takes an upgrade request and reports its progress to the listener it is given.
 */
package com.cytetor.hyupgradeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import com.cytetor.ihyupgrade.IHyUpgrade;
import com.cytetor.ihyupgrade.IHyUpgradeListener;
import java.io.File;

public class HyUpgradeService extends Service {
    private static final String TAG = "HyUpgradeService";

    private final IHyUpgrade.Stub mBinder = new IHyUpgrade.Stub() {
        @Override
        public boolean startUpgrade(IHyUpgradeListener lis, String curVersion, String platVer) throws RemoteException {
            Log.i(TAG, "startUpgrade " + curVersion + " " + platVer);
            if (lis == null || !lis.onNewFirmware(curVersion, platVer)) {
                return false;
            }
            int size = (int) new File(curVersion).length();
            lis.onFrimwareDownloading(size, size);
            return lis.onFirmwareReady();
        }

        @Override
        public boolean doUpgrade(String fileName) {
            Log.i(TAG, "doUpgrade " + fileName);
            return new File(fileName).isFile();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
