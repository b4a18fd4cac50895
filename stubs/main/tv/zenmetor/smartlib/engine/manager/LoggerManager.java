/* Stand-in for the ad SDK's logger manager (see CoreSingleton): the engine's log. */
package tv.zenmetor.smartlib.engine.manager;

import android.util.Log;
import tv.zenmetor.smartlib.engine.JsManager;

public class LoggerManager extends JsManager {
    private static final LoggerManager instance = new LoggerManager();

    private LoggerManager() {
        super("LoggerManager", null);
    }

    public static LoggerManager getInstance() {
        return instance;
    }

    public LoggerManager getLoggerHandler() {
        return this;
    }

    public void printDebugLogs(String tag, String message) {
        Log.d(tag, message);
    }
}
