/* A JS object (see JSValue). */
package com.hippo.quickjs.android;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import tv.zenmetor.motorjs.JSContext;

public class JSObject extends JSValue {
    public JSObject(JSContext context, Scriptable object) {
        super(context, object);
    }

    public JSValue getProperty(String name) {
        return context.run(cx -> {
            // as in JS, a numeric name reads the indexed property
            Object property = ScriptableObject.getProperty((Scriptable) value, name);
            if (property == Scriptable.NOT_FOUND && name.matches("\\d+")) {
                property = ScriptableObject.getProperty((Scriptable) value, Integer.parseInt(name));
            }
            return JSValue.wrap(context, property);
        });
    }

    public void setProperty(String name, JSValue property) {
        context.run(cx -> {
            ScriptableObject.putProperty((Scriptable) value, name, property.raw());
            return null;
        });
    }
}
