/*
 * Passes a permission result to native code: sendPermissionGrantedResult logs the boolean and
 * forwards it unchanged to the native permissionGrantedResult.
 */
package com.dialog.tv;

import android.content.Context;
import android.util.Log;

public class PermissionsObserver {
    private static final String TAG = "[PermissionsObserver-java]";
    private Context mContext;

    public PermissionsObserver(Context con) {
        mContext = con;
    }

    public void sendPermissionGrantedResult(boolean res) {
        Log.i(TAG, "sendPermissionGrantedResult: " + res);
        permissionGrantedResult(res);
    }

    public native void permissionGrantedResult(boolean res);
}
