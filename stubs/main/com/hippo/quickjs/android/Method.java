/* A Java method that JS code can call (see JSValue and JSContext.createJSFunction). */
package com.hippo.quickjs.android;

public class Method {
    final Class<?> returnType;
    final java.lang.reflect.Method method;

    private Method(Class<?> returnType, java.lang.reflect.Method method) {
        this.returnType = returnType;
        this.method = method;
    }

    public static Method create(Class<?> returnType, java.lang.reflect.Method method) {
        return new Method(returnType, method);
    }

    /** Calls the method on the instance, with the JS arguments as its parameters take them. */
    public Object call(Object instance, Object[] args, tv.zenmetor.motorjs.JSContext context) throws ReflectiveOperationException {
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = i < args.length ? args[i] : null;
            if (types[i] == long.class) {
                params[i] = ((Number) arg).longValue();
            } else if (types[i] == int.class) {
                params[i] = ((Number) arg).intValue();
            } else if (types[i] == double.class) {
                params[i] = ((Number) arg).doubleValue();
            } else if (types[i] == boolean.class) {
                params[i] = arg;
            } else if (types[i] == String.class) {
                params[i] = arg == null ? null : arg.toString();
            } else {
                params[i] = JSValue.wrap(context, arg);
            }
        }
        return method.invoke(instance, params);
    }
}
