package com.galrezo.unifiedplayer;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads the device's system properties (android.os.SystemProperties, hidden from apps).
 */
public class SystemProperties {
    private static final String TAG = "UniqTV-SystemProperties";

    /**
     * Returns the property's value, or "" when it is unset or cannot be read.
     */
    public String read(String key) {
        try {
            // The hidden class is reached by reflection on every call. Any failure, including a
            // missing class or method, ends in the catch below.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.d(TAG, "Error reading " + key + ": " + e.getMessage());
            return "";
        }
    }
}
