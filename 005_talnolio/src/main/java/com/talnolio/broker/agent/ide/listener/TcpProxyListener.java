package com.talnolio.broker.agent.ide.listener;

import com.talnolio.broker.agent.ide.proxy.TcpProxy;

/** Hears a debugger proxy open and close. */
public interface TcpProxyListener {

  enum EventType {
    CONNECTED, DISCONNECTED
  }

  /**
   * Sent only through ListenerManager.notifyTcpProxyListeners, to listeners registered for that
   * proxy.
   */
  void onTcpProxyEvent(EventType event, TcpProxy tcpProxy);
}
