/*
 * Persists the set of reported framework names as a single comma-separated preference under
 * reportedFrameworks, with both methods synchronized on the store. Reading splits on commas and
 * any surrounding whitespace, so a stored value of http-ok , log-slf4j yields http-ok and
 * log-slf4j. An empty value yields an empty list.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@Singleton
class ReportedFrameworksStore {
  private final PreferencesBridge preferences;

  @Inject
  ReportedFrameworksStore(PreferencesBridge preferences) {
    this.preferences = preferences;
  }

  synchronized Collection<String> getReportedFrameworks() {
    String value = preferences.getString("reportedFrameworks");
    if (StringUtils.isEmpty(value))
      return Collections.emptyList();

    return Arrays.asList(value.split("\\s*,\\s*"));
  }

  synchronized void setReportedFrameworks(Collection<String> collection) {
    preferences.putString("reportedFrameworks", StringUtils.join(collection, ','));
  }
}
