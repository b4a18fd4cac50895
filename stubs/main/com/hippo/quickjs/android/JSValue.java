/*
 * The QuickJS binding (com.hippo.quickjs.android with tv.zenmetor.motorjs) is not served: this is a
 * small replacement over Mozilla Rhino, with only the members the ad SDK calls. A JSValue wraps a
 * Rhino value of its JSContext; cast gives it as the JS type asked for.
 */
package com.hippo.quickjs.android;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import tv.zenmetor.motorjs.JSContext;

public class JSValue {
    protected final JSContext context;
    protected final Object value;

    protected JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    /** The Rhino value, as JS code sees it. */
    public Object raw() {
        return value;
    }

    /** Wraps a Rhino value as the JSValue of its JS type. */
    public static JSValue wrap(JSContext context, Object value) {
        if (value instanceof Function) {
            return new JSFunction(context, (Function) value);
        } else if (value instanceof Scriptable) {
            return new JSObject(context, (Scriptable) value);
        } else if (value instanceof CharSequence) {
            return new JSString(context, value.toString());
        } else if (value instanceof Number) {
            return new JSNumber(context, (Number) value);
        } else if (value instanceof Boolean) {
            return new JSBoolean(context, (Boolean) value);
        }
        return new JSValue(context, value);
    }

    public <T extends JSValue> T cast(Class<T> type) {
        if (!type.isInstance(this)) {
            throw new ClassCastException("expected " + type.getSimpleName() + " but the value is " + value);
        }
        return type.cast(this);
    }
}
