/*
 * Stand-in for the ad SDK's engine managers (see CoreSingleton): each manager's JS object names
 * it, and its "log" function writes to the app's log.
 */
package tv.zenmetor.smartlib.engine;

import android.util.Log;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.Method;
import tv.zenmetor.motorjs.JSContext;

public class JsManager {
    private final String name;
    private final JSContext jsContext;

    protected JsManager(String name, JSContext jsContext) {
        this.name = name;
        this.jsContext = jsContext;
    }

    public JSObject createJSObject() {
        return createJSObject(jsContext);
    }

    public JSObject createJSObject(JSContext jsContext) {
        JSObject object = jsContext.createJSObject();
        object.setProperty("name", jsContext.createJSString(name));
        try {
            object.setProperty("log", jsContext.createJSFunction(this, Method.create(Void.class, JsManager.class.getMethod("log", String.class))));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public void log(String message) {
        Log.d("Bpk" + name, message);
    }
}
