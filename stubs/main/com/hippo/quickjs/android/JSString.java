/* A JS string (see JSValue). */
package com.hippo.quickjs.android;

import tv.zenmetor.motorjs.JSContext;

public class JSString extends JSValue {
    public JSString(JSContext context, String string) {
        super(context, string);
    }

    public String getString() {
        return (String) value;
    }
}
