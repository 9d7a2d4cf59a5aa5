// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.messages.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A plain in-process message bus: each publisher calls the handlers subscribed to its topic, in order. */
public class SimpleMessageBus implements MessageBus {
    private final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();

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
            for (Object[] s : subscriptions) {
                if (s[0] != topic) continue;
                try {
                    method.invoke(s[1], args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return null;
        });
    }
}
