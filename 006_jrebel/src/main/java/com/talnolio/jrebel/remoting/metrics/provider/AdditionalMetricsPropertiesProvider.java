package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Properties sent along with a metrics report.
 */
public interface AdditionalMetricsPropertiesProvider {

  /**
   * Declares no checked exception, so implementations handle query failures themselves.
   */
  Map<String, Object> get();
}
