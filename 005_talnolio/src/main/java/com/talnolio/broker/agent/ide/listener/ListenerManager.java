package com.talnolio.broker.agent.ide.listener;

import com.talnolio.broker.agent.ide.proxy.HttpProxy;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of a broker connection's proxies: HTTP gateway listeners hear every gateway
 * event, a debugger proxy's listeners hear that proxy's events.
 */
public class ListenerManager {

  /**
   * Copy-on-write lists let notification iterate while other threads register listeners.
   */
  private final List<HttpProxyListener> httpListeners = new CopyOnWriteArrayList<>();
  /**
   * Keyed by proxy identity, since TcpProxy does not override equals. Entries are never removed.
   */
  private final Map<TcpProxy, List<TcpProxyListener>> tcpListeners = new ConcurrentHashMap<>();

  public void registerHttpProxyEventListener(HttpProxyListener listener) {
    httpListeners.add(listener);
  }

  public void registerTcpProxyEventListener(TcpProxy proxy, TcpProxyListener listener) {
    // computeIfAbsent creates the list once, so concurrent registrations for a new proxy go into
    // the same list.
    tcpListeners.computeIfAbsent(proxy, p -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void notifyHttpProxyListeners(HttpProxyListener.EventType event, HttpProxy proxy) {
    for (HttpProxyListener listener : httpListeners) {
      listener.onHttpProxyEvent(event, proxy);
    }
  }

  public void notifyTcpProxyListeners(TcpProxyListener.EventType event, TcpProxy proxy) {
    // A proxy with no registered listeners is skipped silently.
    List<TcpProxyListener> listeners = tcpListeners.get(proxy);
    if (listeners != null) {
      for (TcpProxyListener listener : listeners) {
        listener.onTcpProxyEvent(event, proxy);
      }
    }
  }
}
