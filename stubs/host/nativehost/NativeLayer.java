/*
 * Stand-in for the native Qt/C++ UI layer, which is not in this repository: the Robolectric
 * shadows in this package answer the Java side's native methods. Each logs the call with its
 * arguments under the tag "native"; only calls the Java side waits on get an answer.
 */
package nativehost;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowLog;

public final class NativeLayer {
    public static final String TAG = "native";

    private NativeLayer() {
    }

    /** The calls the native layer has received so far, each as "name(arg, ...)". */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    static void log(String call, Object... args) {
        StringBuilder line = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        Log.i(TAG, line.append(')').toString());
    }
}
