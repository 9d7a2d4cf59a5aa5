package com.talnolio.jrebel.remoting.metrics.provider;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * The interceptors run around each transmission of a metrics report.
 */
public interface MessagingCallbackProvider {

  /**
   * Kept apart from the report's properties, which AdditionalMetricsPropertiesProvider supplies.
   */
  MessageInterceptor[] get();
}
