package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;

import java.util.Map;

/**
 * The servers' current metrics, or the cached ones when the servers cannot be asked.
 */
public class FallbackMetricsProvider implements AdditionalMetricsPropertiesProvider {

  private final MergingMetricsProvider primary;
  private final CachedMetricsProvider fallback;

  public FallbackMetricsProvider(MergingMetricsProvider primary, CachedMetricsProvider fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  @Override
  public Map<String, Object> get() {
    try {
      // Falls back only when no server answered, since MergingMetricsProvider throws only then.
      // Partial answers are returned without the cache, and nothing is written to it here.
      return primary.get();
    } catch (RemotingMetricsQueryException e) {
      return fallback.get();
    }
  }
}
