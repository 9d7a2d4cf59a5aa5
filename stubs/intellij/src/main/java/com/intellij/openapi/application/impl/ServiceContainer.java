// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application.impl;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Services of the stand-in host: registered ones, else created on first request with the given constructor arguments. */
public class ServiceContainer {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Object[] constructorArgs;

    public ServiceContainer(Object... constructorArgs) { this.constructorArgs = constructorArgs; }

    public <T> void register(Class<T> serviceClass, T instance) { services.put(serviceClass, instance); }

    public <T> T getService(Class<T> serviceClass) {
        Object existing = services.get(serviceClass);
        if (existing == null) {
            synchronized (this) {
                existing = services.get(serviceClass);
                if (existing == null) {
                    existing = create(serviceClass);
                    services.put(serviceClass, existing);
                }
            }
        }
        return serviceClass.cast(existing);
    }

    private Object create(Class<?> serviceClass) {
        try {
            for (Constructor<?> c : serviceClass.getDeclaredConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 1 && constructorArgs.length == 1 && types[0].isInstance(constructorArgs[0])) {
                    c.setAccessible(true);
                    return c.newInstance(constructorArgs[0]);
                }
            }
            Constructor<?> c = serviceClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
        }
    }
}
