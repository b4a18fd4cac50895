/*
 * A JS context (see com.hippo.quickjs.android.JSValue): one Rhino scope with the standard
 * objects, where scripts run and values are made. Each call enters Rhino on the calling thread.
 */
package tv.zenmetor.motorjs;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;
import java.util.function.Function;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JSContext {
    private final ScriptableObject scope;
    private final int maxStackSize;
    private volatile boolean closed = false;

    JSContext(int maxStackSize) {
        this.maxStackSize = maxStackSize;
        scope = run(Context::initStandardObjects);
    }

    public Scriptable scope() {
        return scope;
    }

    /** Runs the work in Rhino on this thread. */
    public <T> T run(Function<Context, T> work) {
        if (closed) {
            throw new IllegalStateException("the JS context is closed");
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            if (maxStackSize > 0) {
                cx.setMaximumInterpreterStackDepth(Math.max(1, maxStackSize / 1000));
            }
            return work.apply(cx);
        } finally {
            Context.exit();
        }
    }

    public JSValue evaluate(String script, String fileName) {
        return run(cx -> JSValue.wrap(this, cx.evaluateString(scope, script, fileName, 1, null)));
    }

    public JSObject getGlobalObject() {
        return new JSObject(this, scope);
    }

    public JSObject createJSObject() {
        return run(cx -> new JSObject(this, cx.newObject(scope)));
    }

    /** A JS function that calls the Java method on the instance; it gives back what the method returns. */
    public JSFunction createJSFunction(Object instance, Method method) {
        JSContext context = this;
        BaseFunction function = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                try {
                    Object result = method.call(instance, args, context);
                    return result instanceof JSValue ? ((JSValue) result).raw() : result == null ? Undefined.instance : result;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        };
        function.setParentScope(scope);
        function.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        return new JSFunction(this, function);
    }

    public JSValue createJSString(String string) {
        return JSValue.wrap(this, string);
    }

    public JSValue createJSNumber(int number) {
        return JSValue.wrap(this, (double) number);
    }

    public JSValue createJSNumber(double number) {
        return JSValue.wrap(this, number);
    }

    public JSValue createJSBoolean(boolean bool) {
        return JSValue.wrap(this, bool);
    }

    public void close() {
        closed = true;
    }
}
