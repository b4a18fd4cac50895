/*
 * Stand-in for the ad SDK's streaming session (see SmartLib): no ads are stitched in, so the
 * session gives back the URL it is given, and an error for one it cannot parse.
 */
package tv.zenmetor.smartlib.session.streaming;

import android.net.Uri;
import android.util.Log;

public class StreamingSession {
    private static final String TAG = "StreamingSession";
    private Object player;
    private boolean running;

    public StreamingSessionResult getURL(String url) {
        Uri uri = Uri.parse(url);
        running = uri.getScheme() != null;
        Log.d(TAG, "session for " + url + (running ? "" : ": not a URL"));
        return new StreamingSessionResult(running ? url : null, !running);
    }

    public void attachPlayer(Object player) {
        this.player = player;
    }

    public void stopStreamingSession() {
        Log.d(TAG, "stop");
        running = false;
        player = null;
    }
}
