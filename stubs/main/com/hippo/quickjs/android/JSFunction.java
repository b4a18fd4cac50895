/* A JS function (see JSValue). */
package com.hippo.quickjs.android;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import tv.zenmetor.motorjs.JSContext;

public class JSFunction extends JSObject {
    public JSFunction(JSContext context, Function function) {
        super(context, function);
    }

    /** Calls the function with thisObj as this. */
    public JSValue invoke(JSValue thisObj, JSValue... args) {
        Object[] raw = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            raw[i] = args[i].raw();
        }
        return context.run(cx -> JSValue.wrap(context,
                ((Function) value).call(cx, context.scope(), (Scriptable) thisObj.raw(), raw)));
    }
}
