/*
 * Reads a list of trimmed regex lines once, when constructed, and keeps a filter built from them.
 * Callers then test class names against that filter.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

@Singleton
public class LoggingBlacklist {

	private static final Logger logger = LoggerFactory.getLogger("LoggingBlacklist");

	private final com.talnolio.xrebel.util.filters.RegexMatchingFilter filter;

	@Inject
	public LoggingBlacklist(RebelConfiguration c, AgentResourceLoader l) {
		List<String> blacklistFromDisk;
		// A load failure is logged and replaced by an empty list, so the constructor does not
		// propagate the IOException.
		try {
			blacklistFromDisk = new LoggingBlacklistLoader(c, l).load().getTrimmedLines();
		} catch (IOException e) {
			logger.error("Could not load logging blacklist, defaulting to empty blacklist.", e);
			blacklistFromDisk = Collections.emptyList();
		}
		filter = new com.talnolio.xrebel.util.filters.RegexMatchingFilter(blacklistFromDisk);
	}

	public boolean isBlacklisted(String className) {
		// Delegates entirely to the filter built in the constructor; the list is not re-read
		// afterwards.
		return filter.matches(className);
	}

}
