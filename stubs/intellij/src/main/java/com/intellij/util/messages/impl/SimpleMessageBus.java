// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.messages.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain in-process message bus: each publisher calls the listeners that the plug-in descriptors register for its
 * topic (applicationListeners on the application's bus, projectListeners on a project's; created on the topic's first
 * message), then the handlers subscribed to it, in order.
 */
public class SimpleMessageBus implements MessageBus {
    private final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();
    private final Project project;
    private final Map<Topic<?>, List<Object>> declared = new ConcurrentHashMap<>();

    /** The application's bus. */
    public SimpleMessageBus() { this(null); }

    /** A project's bus. */
    public SimpleMessageBus(Project project) { this.project = project; }

    @Override public MessageBusConnection connect() {
        return new MessageBusConnection() {
            @Override public <L> void subscribe(Topic<L> topic, L handler) { subscriptions.add(new Object[]{topic, handler, this}); }
            @Override public void disconnect() { subscriptions.removeIf(s -> s[2] == this); }
        };
    }

    @Override public MessageBusConnection connect(Disposable parentDisposable) {
        MessageBusConnection c = connect();
        Disposer.register(parentDisposable, c);
        return c;
    }

    @Override @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "publisher of " + topic;
                }
            }
            // Only this bus is reached; the IDE's application bus by default also reaches project
            // buses' subscribers.
            List<Object> handlers = new ArrayList<>(declared.computeIfAbsent(topic, this::createDeclared));
            for (Object[] s : subscriptions) if (s[0] == topic) handlers.add(s[1]);
            for (Object handler : handlers) {
                try {
                    method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    // The first failing handler ends delivery, while the IDE's bus still calls the
                    // remaining handlers.
                    throw e.getCause();
                }
            }
            return null;
        });
    }

    private List<Object> createDeclared(Topic<?> topic) {
        List<Object> result = new ArrayList<>();
        String section = project == null ? "applicationListeners" : "projectListeners";
        for (String className : IdeaPluginDescriptorImpl.listeners(section, topic.getListenerClass().getName())) {
            result.add(project == null ? IdeaPluginDescriptorImpl.instantiate(className) : IdeaPluginDescriptorImpl.instantiate(className, project));
        }
        return result;
    }
}
