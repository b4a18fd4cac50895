/*
 * Stand-in for the ad SDK's entry point: the ad service behind it is not rebuilt here. It hands
 * out streaming sessions that play the URL they are given, and starts the ad engine.
 */
package tv.zenmetor.smartlib;

import android.content.Context;
import android.util.Log;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.session.streaming.StreamingSession;

public class SmartLib {
    private static final String TAG = "SmartLib";
    private static SmartLib instance;

    public static synchronized SmartLib getInstance() {
        if (instance == null) {
            instance = new SmartLib();
        }
        return instance;
    }

    /** Starts the ad engine with the application context. */
    public void init(Context context, String baseUrl, String apiKey, String channel) {
        Log.d(TAG, "init " + baseUrl + " " + channel);
        CoreEngine.getInstance().init(context.getApplicationContext());
    }

    public StreamingSession createStreamingSession() {
        return new StreamingSession();
    }
}
