/* Stand-in for the ad SDK's engine callback (see CoreSingleton): runs with a JS object of the engine. */
package tv.zenmetor.smartlib.engine.executor;

import com.hippo.quickjs.android.JSObject;

public interface CoreJSCallback {
    void run(JSObject jsObject);
}
