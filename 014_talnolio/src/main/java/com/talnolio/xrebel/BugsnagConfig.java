package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one BugsnagClient: where reports go and what they say about the application.
 */
public class BugsnagConfig {

  final String apiKey;
  volatile String endpoint;
  /**
   * Reports are built with thread snapshots and sent only while this is set.
   */
  volatile boolean sendEnabled = true;
  volatile String[] projectPackages = new String[0];
  volatile String appVersion;
  volatile String releaseStage;
  final List<ReportCallback> callbacks = new ArrayList<ReportCallback>();

  BugsnagConfig(String apiKey) {
    this.apiKey = apiKey;
  }

  /**
   * True when the class is under one of the project packages.
   */
  boolean inProject(String className) {
    // Plain prefix match, so "com.foo" also matches "com.foobar.X". A null name or an empty
    // package list gives false.
    for (String p : projectPackages) {
      if (className != null && className.startsWith(p)) {
        return true;
      }
    }
    return false;
  }
}
