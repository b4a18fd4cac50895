/* A JS number (see JSValue). */
package com.hippo.quickjs.android;

import tv.zenmetor.motorjs.JSContext;

public class JSNumber extends JSValue {
    public JSNumber(JSContext context, Number number) {
        super(context, number);
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public long getLong() {
        return ((Number) value).longValue();
    }

    public double getDouble() {
        return ((Number) value).doubleValue();
    }
}
