// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
    MessageBusConnection connect();
    MessageBusConnection connect(Disposable parentDisposable);
    <L> L syncPublisher(Topic<L> topic);
}
