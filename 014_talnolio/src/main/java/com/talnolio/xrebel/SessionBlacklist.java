/*
 * Decides which objects a session graph walk may descend into. It rejects class objects, class
 * loaders, servlet sessions and contexts, and thread groups. It also rejects any object whose
 * class name matches a pattern loaded from SessionBlacklistConfig. FlatGraphSessionFilter uses the
 * same name check to flag graph nodes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.session.SessionBlacklistConfig;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.filters.RegexMatchingFilter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

@Singleton
public final class SessionBlacklist implements ReferenceFilter {

	private static final Logger logger = LoggerFactory.getLogger("Session");

	private final RegexMatchingFilter blacklistFilter;

	@Inject
	public SessionBlacklist(SessionBlacklistConfig sessionBlackListConfig) {
		List<String> patterns;
		try {
			patterns = sessionBlackListConfig.load().getTrimmedLines();
		} catch (IOException e) {
			logger.error("Could not load session blacklist, defaulting to empty blacklist.", e);
			// A config that cannot be loaded leaves the filter with an empty pattern list instead
			// of failing construction.
			patterns = Collections.emptyList();
		}

		this.blacklistFilter = new RegexMatchingFilter(patterns);
	}

	@Override
	public boolean shouldTrace(Object o) {
		// These structural exclusions are checked before the pattern match, so they apply even
		// with an empty blacklist.
		if (o.getClass() == Class.class || // don't walk into classes...
			o instanceof ClassLoader || // .. or classloaders
			o instanceof XrHttpSession ||  // don't walk into servlet API types
			o instanceof XrServletContext ||
			o instanceof ThreadGroup) { // don't walk into thread groups
			return false;
		}
		if (isBlacklisted(o.getClass().getName())) {
			return false;
		}
		return true;
	}

	public boolean isBlacklisted(String className) {
		return blacklistFilter.matches(className);
	}

}
