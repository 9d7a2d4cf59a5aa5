// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.w3c.dom.Element;

/**
 * Services of the stand-in host, as the platform serves them: those the host registered, else those the plug-in
 * descriptors register (applicationService, projectService, moduleService by the container's level) or that carry
 * {@link Service}, created on first request with the given constructor arguments; any other class gets null.
 */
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
                    String implementation = implementation(serviceClass);
                    if (implementation == null) return null;
                    existing = IdeaPluginDescriptorImpl.instantiate(implementation, constructorArgs);
                    services.put(serviceClass, existing);
                }
            }
        }
        return serviceClass.cast(existing);
    }

    /** The class that serves this service: by the descriptors' registration at this level, or the class itself if it is a light service. */
    private String implementation(Class<?> serviceClass) {
        String level = constructorArgs.length == 0 ? "applicationService" : constructorArgs[0] instanceof Project ? "projectService" : "moduleService";
        for (Element e : IdeaPluginDescriptorImpl.extensions("com.intellij." + level)) {
            String implementation = e.getAttribute("serviceImplementation");
            if (serviceClass.getName().equals(e.hasAttribute("serviceInterface") ? e.getAttribute("serviceInterface") : implementation)) return implementation;
        }
        return serviceClass.isAnnotationPresent(Service.class) ? serviceClass.getName() : null;
    }
}
