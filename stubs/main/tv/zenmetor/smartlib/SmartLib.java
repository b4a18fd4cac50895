/*
 * Stand-in for the ad SDK's entry point: the ad service behind it is not rebuilt here. It hands
 * out streaming sessions that play the URL they are given.
 */
package tv.zenmetor.smartlib;

import android.content.Context;
import android.util.Log;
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

    public void init(Context context, String baseUrl, String apiKey, String channel) {
        Log.d(TAG, "init " + baseUrl + " " + channel);
    }

    public StreamingSession createStreamingSession() {
        return new StreamingSession();
    }
}
