/* The JS engine entry (see com.hippo.quickjs.android.JSValue): Rhino behind QuickJS's API. */
package tv.zenmetor.motorjs;

public class QuickJS {
    public static class Builder {
        public QuickJS build() {
            return new QuickJS();
        }
    }

    public JSRuntime createJSRuntime() {
        return new JSRuntime();
    }
}
