/* A JS boolean (see JSValue). */
package com.hippo.quickjs.android;

import tv.zenmetor.motorjs.JSContext;

public class JSBoolean extends JSValue {
    public JSBoolean(JSContext context, Boolean bool) {
        super(context, bool);
    }

    public boolean getBoolean() {
        return (Boolean) value;
    }
}
