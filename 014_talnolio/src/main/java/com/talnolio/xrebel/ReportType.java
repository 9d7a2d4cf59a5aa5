package com.talnolio.xrebel;

/**
 * Kind of a report as sent to the error service.
 */
public enum ReportType {
  /**
   * The only kind, so every report is sent as a handled exception.
   */
  HANDLED_EXCEPTION
}
