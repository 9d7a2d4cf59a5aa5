// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util;

import java.lang.reflect.Method;

public final class ReflectionUtil {
    private ReflectionUtil() {}
    public static Method getDeclaredMethod(Class<?> aClass, String name, Class<?>... parameters) {
        for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameters);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
