package com.talnolio.broker.agent.ide.listener;

import com.talnolio.broker.agent.ide.proxy.HttpProxy;

/** Hears the HTTP gateway start and stop. */
public interface HttpProxyListener {

  enum EventType {
    STARTED, STOPPED
  }

  /**
   * Called synchronously. STARTED is sent after every successful connect, even when the gateway
   * was already running.
   */
  void onHttpProxyEvent(EventType event, HttpProxy httpProxy);
}
