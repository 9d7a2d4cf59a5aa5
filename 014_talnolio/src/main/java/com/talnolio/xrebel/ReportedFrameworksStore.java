/*
 * Persists reported framework symbols as one comma-joined string under the reportedFrameworks
 * preference key, with reads and writes synchronized on the store.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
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
		String frameworkList = preferences.getString("reportedFrameworks");
		// A null or blank value gives an empty list. Otherwise the value is split on commas,
		// trimming surrounding whitespace, so "a, b" yields a and b. Arrays.asList returns a
		// fixed-size list, and the service copies it into a new set before adding.
		if (StringUtils.isBlank(frameworkList)) {
			return Collections.emptyList();
		}
		return Arrays.asList(frameworkList.split("\\s*,\\s*"));
	}

	synchronized void setReportedFrameworks(Collection<String> frameworks) {
		preferences.putString("reportedFrameworks", StringUtils.join(frameworks, ','));
	}
}
