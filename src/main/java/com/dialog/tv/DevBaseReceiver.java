/*
 * Broadcasts a request to a DevBase component and blocks the caller until a reply broadcast
 * arrives or a 60-second timeout fires, then returns the result as a string. onReceive and the
 * timeout runnable both write m_res and notify the shared static lock, while start waits on it.
 * The timeout runs on the main looper, and receivers registered without a handler also get
 * broadcasts there, so start must run on another thread. Two standby actions map to fixed codes,
 * and on the listed products each result also goes to native code.
 */
package com.dialog.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class DevBaseReceiver extends BroadcastReceiver implements DevBaseConstants {
    final static public Object lock = new Object();
    /**
     * Evaluated once at class load from Build.PRODUCT.
     */
    final static boolean isAmikoDevice = Build.PRODUCT.equals("p230_1G") || Build.PRODUCT.equals("p230_2G");
    private Context context;
    private String TAG = "[devbasereceiver-java]";
    private int m_res = _DEVB_UNKNOWN;
    private boolean mStandByUp = false;
    /**
     * Lets start broadcast only on its first call; later calls return the stored m_res at once.
     */
    boolean talk2DevBase;
    final IntentFilter filter = new IntentFilter(DEVB_INTENT_ACTION);
    final Intent intent = new Intent(DEVB_INTENT_ACTION);

    public DevBaseReceiver(Context con) {
        context = con;
        talk2DevBase = true;
        filter_addAction();
        con.registerReceiver(this, filter);
    }

    void filter_addAction() {
        filter.addAction(FULAN_FAKESTANDBY_INTENT_ACTION);
        filter.addAction(FULAN_FAKESTANDBY_UP_INTENT_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int data = m_res;
        Log.d(TAG, "onReceive: " + action);

        switch (action) {
            // start sends this same action with res set to _DEVB_UNKNOWN, so the receiver also
            // gets its own request, which the check below drops; a missing "res" falls back to
            // m_res.
            case DEVB_INTENT_ACTION:
                data = intent.getIntExtra("res", m_res);
                // dummy intent treatment, if val unchanged
                if (data == _DEVB_UNKNOWN) return;
                break;
            case FULAN_FAKESTANDBY_INTENT_ACTION:
                data = _AMIKO_FAKESTANDBY;
                break;
            case FULAN_FAKESTANDBY_UP_INTENT_ACTION:
                data = _AMIKO_FAKESTANDBY_UP;
                break;
            default:
                return;
        }

        Log.d(TAG, "data: " + data);

        m_res = data;
        try {
            synchronized (lock) {
                Log.d(TAG, " ONRECEIVE NOTIFY!");
                lock.notify();
            }
            // For AMIKO Event we must notify UI as well
            if (isAmikoDevice) onDevBaseNotifyNative(Integer.toString(m_res));
        } catch (Exception e) {
            Log.e(TAG, "Error while handling intent" + e.getMessage());
        }
    }

    public native void onDevBaseNotifyNative(String res);

    private void watchForTimeOut(int wait_time) {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                synchronized (lock) {
                    Log.d(TAG, " WATCH NOTIFY!");
                    // Replaces only an unknown result, so an earlier reply is kept; with no reply
                    // within 60000 ms, start returns "-1".
                    if (m_res == _DEVB_UNKNOWN) m_res = _DEVB_FATAL_ERROR;
                    lock.notify();
                }
            }
        }, wait_time);
    }

    public String start() {
        if (!talk2DevBase) return Integer.toString(m_res);
        talk2DevBase = false;

        intent.putExtra("res", _DEVB_UNKNOWN);
        context.sendBroadcast(intent);

        // The timeout is armed before waiting, which bounds how long the loop below can block.
        watchForTimeOut(60000);

        synchronized (lock) {
            Log.d(TAG, " IN WAIT()");
            try {
                // A reply that came before the wait has already set the result.
                while (m_res == _DEVB_UNKNOWN) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return Integer.toString(m_res);
    }
}
