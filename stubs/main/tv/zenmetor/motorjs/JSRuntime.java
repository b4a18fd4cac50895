/* A JS runtime (see com.hippo.quickjs.android.JSValue): its contexts run interpreted in Rhino. */
package tv.zenmetor.motorjs;

public class JSRuntime {
    private int maxStackSize = 0;

    /** Rhino's interpreter keeps its frames on the heap; the size is kept for the contexts. */
    public void setMaxStackSize(int size) {
        maxStackSize = size;
    }

    public JSContext createJSContext() {
        return new JSContext(maxStackSize);
    }

    public void close() {
    }
}
