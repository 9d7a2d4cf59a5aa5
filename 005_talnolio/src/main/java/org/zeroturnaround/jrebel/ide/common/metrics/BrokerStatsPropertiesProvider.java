package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts how brokers are used in this IDE session (brokers seen and connected, syncs through a
 * broker and their outcome, debugger use) for the usage statistics.
 */
public class BrokerStatsPropertiesProvider implements AdditionalMetricsPropertiesProvider {

  private static final BrokerStatsPropertiesProvider INSTANCE = new BrokerStatsPropertiesProvider();

  /**
   * These are sets of URLs, so a broker seen or connected more than once counts once.
   */
  private final Set<String> detected = ConcurrentHashMap.newKeySet();
  private final Set<String> connected = ConcurrentHashMap.newKeySet();
  /**
   * Atomic counters let events from any thread be counted without locking.
   */
  private final AtomicInteger syncsStarted = new AtomicInteger();
  private final AtomicInteger syncsSucceeded = new AtomicInteger();
  private final AtomicInteger syncsFailed = new AtomicInteger();
  private final AtomicLong syncTimeMillis = new AtomicLong();
  /**
   * Once set, this stays true for the rest of the session.
   */
  private volatile boolean debuggerUsed;

  public static BrokerStatsPropertiesProvider getInstance() {
    return INSTANCE;
  }

  public void onBrokerDetected(String url) {
    detected.add(url);
  }

  public void onBrokerConnected(String url) {
    connected.add(url);
  }

  public void onSyncStart() {
    syncsStarted.incrementAndGet();
  }

  /**
   * Started minus succeeded minus failed gives the syncs not yet ended. With 5 started, 3
   * succeeded and 1 failed, 1 remains.
   */
  public void onSyncEnd(boolean success, long millis) {
    (success ? syncsSucceeded : syncsFailed).incrementAndGet();
    // This is the total over all ended syncs. Dividing by succeeded plus failed gives the average.
    syncTimeMillis.addAndGet(millis);
  }

  public void onDebuggerUsed() {
    debuggerUsed = true;
  }

  @Override
  public Map<String, Object> get() {
    // LinkedHashMap keeps the keys in this order. Each value is read separately, so they need not
    // come from one instant.
    Map<String, Object> props = new LinkedHashMap<>();
    props.put("broker.detected", detected.size());
    props.put("broker.connected", connected.size());
    props.put("broker.sync.started", syncsStarted.get());
    props.put("broker.sync.succeeded", syncsSucceeded.get());
    props.put("broker.sync.failed", syncsFailed.get());
    props.put("broker.sync.time", syncTimeMillis.get());
    props.put("broker.debugger.used", debuggerUsed);
    return props;
  }
}
