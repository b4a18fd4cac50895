/*
 * Stand-in for the ad SDK's engine internals (the ad service is not rebuilt here): the script's
 * global "smartlib" object, through which singletons are registered and looked up.
 */
package tv.zenmetor.smartlib.engine;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import tv.zenmetor.motorjs.JSContext;

public class CoreSingleton {
    private final JSObject smartlib;

    public CoreSingleton(JSObject smartlib) {
        this.smartlib = smartlib;
    }

    private JSContext context() {
        return CoreEngine.getInstance().getJSContext();
    }

    public void initSingleton(String name, JSObject singleton) {
        smartlib.getProperty("initSingleton").cast(JSFunction.class).invoke(smartlib, context().createJSString(name), singleton);
    }

    public JSObject getSingleton(String name) {
        return smartlib.getProperty("getSingleton").cast(JSFunction.class)
                .invoke(smartlib, context().createJSString(name)).cast(JSObject.class);
    }
}
