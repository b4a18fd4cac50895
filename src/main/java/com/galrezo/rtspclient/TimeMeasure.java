/*
 * Logs the milliseconds between start and end under a fixed tag; calling end without start
 * measures from zero.
 */
package com.galrezo.rtspclient;

import android.util.Log;

public class TimeMeasure {
    long startTime = 0;
    String TAG = "Uniq-Time-Player";
    public void start(){
        this.startTime = System.currentTimeMillis();
};

public void end(String note){
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - this.startTime;
        Log.d(TAG, note+": "+elapsed+" ms");
}
}
