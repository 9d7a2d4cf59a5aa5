/*
 * Persists reported framework names as one comma-joined preference under reportedFrameworks. The
 * methods are synchronized, so a read and a write never interleave on this store.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@Singleton
class ReportedFrameworksStore
{

  private final PreferencesBridge preferences;

  @Inject
  ReportedFrameworksStore(PreferencesBridge preferences) {
    this.preferences = preferences;
  }

  synchronized Collection<String> read() {
    String string = preferences.getString("reportedFrameworks");
    if (StringUtils.isEmpty(string)) {
      return Collections.emptyList();
    } else {
      // Splits on commas and strips the whitespace around them, so "log-slf4j, log-log4j" yields
      // two names; the returned list is fixed-size.
      return Arrays.asList(string.split("\\s*,\\s*"));
    }
  }

  synchronized void write(Collection<String> frameworks) {
    preferences.putString("reportedFrameworks", StringUtils.join(frameworks, ','));
  }
}
