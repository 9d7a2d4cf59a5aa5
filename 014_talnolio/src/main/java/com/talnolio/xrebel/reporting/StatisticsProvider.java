package com.talnolio.xrebel.reporting;

import java.util.Map;

/**
 * The usage statistics collected so far, as shown by the statistics route.
 */
public interface StatisticsProvider {

  /**
   * ReportingPlugin defaults this to StatsReportBuilder unless another module binds it.
   */
  Map<String, Object> getStatistics();
}
