package com.talnolio.xrebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data a report carries besides the exception: title, context, user, application info and
 * tabs of metadata.
 */
public class ReportContext {

  String title;
  String context;
  final Map<String, Object> customData = new LinkedHashMap<String, Object>();
  /**
   * Tags are grouped by tab, then by key.
   */
  final NestedMap tags = new NestedMap();
  final Map<String, Object> extra = new LinkedHashMap<String, Object>();
  final Map<String, String> user = new LinkedHashMap<String, String>();
  final Map<String, Object> app = new LinkedHashMap<String, Object>();

  /**
   * Version and release stage are copied when the context is created; later config changes do not
   * reach it.
   */
  ReportContext(BugsnagConfig config) {
    app.put("version", config.appVersion);
    app.put("releaseStage", config.releaseStage);
  }
}
