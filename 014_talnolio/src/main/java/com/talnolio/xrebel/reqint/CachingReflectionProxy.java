/*
 * Calls public methods on a wrapped object by name through reflection, caching each Method lookup
 * in a static map that all instances share and that is guarded by locking it. A lookup failure
 * surfaces as IllegalStateException, and a failed invocation surfaces as IllegalArgumentException.
 */
package com.talnolio.xrebel.reqint;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CachingReflectionProxy {

    /**
     * Map of classes and method names to Method's.
     */
    static Map<Class<?>, Map<String, Method>> methodCache = new HashMap<Class<?>, Map<String, Method>>();

    private Object target;

    public CachingReflectionProxy(Object target) {
        this.target = target;
    }

    public Object call(String methodName) {
        // getMethod treats null parameter types as none, so this reaches a no-argument method.
        return call(methodName, null);
    }

    public Object call(String methodName, Class<?>[] argClasses, Object...args) {
        Method m = findMethod(methodName, argClasses);

        if (m == null) {
            throw new IllegalArgumentException("Method " + methodName + " not found for class " + target.getClass().getName());
        }

        try {
            return m.invoke(target, args);
        } catch (Exception e) {
            // An exception thrown inside the target method arrives as InvocationTargetException,
            // which becomes the cause here.
            throw new IllegalArgumentException(e);
        }
    }

    public Object call(Enum<?> methodEnum, Class<?>[] argClasses, Object...args) {
        return call(methodEnum.name(), argClasses, args);
    }

    public Object call(Enum<?> methodEnum) {
        return call(methodEnum.name(), null);
    }

    private Method findMethod(String methodName, Class<?>[] argClasses) {
        synchronized (CachingReflectionProxy.methodCache) {
            Class clazz = target.getClass();

            // Check if the class is cached
            if (!methodCache.containsKey(clazz)) {
                methodCache.put(clazz, new HashMap<String, Method>());
            }
            Map<String, Method> classMethods = methodCache.get(clazz);

            // Check if the method is cached
            if (!classMethods.containsKey(methodName)) {
                try {
                    classMethods.put(methodName, clazz.getMethod(methodName, argClasses));
                }
                catch (Exception e) {
                    // Nothing is cached on failure, so a later call for the same name looks it up
                    // again.
                    throw new IllegalStateException(e);
                }
            }

            return classMethods.get(methodName);
        }
    }
}
