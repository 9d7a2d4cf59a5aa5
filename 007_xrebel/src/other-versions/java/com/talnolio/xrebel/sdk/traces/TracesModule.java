/*
 * Loads the traces blacklist when the module is constructed, unless the configuration disables it,
 * and appends a package wildcard for each JDBC class name; the constructor also deletes the
 * methods file. initialize then registers a TraceCollectingTransformer, built from the
 * configuration and that list, with the boot-time instrumentation. The list is computed once and
 * passed to the transformer.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.TraceCollectingTransformer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TracesBlacklist;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sql.JdbcClassNames;
import com.talnolio.xrebel.traces.FileTracesBlacklist;
import com.talnolio.xrebel.traces.MethodsFileCleaner;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the traces blacklist and registers the trace collecting transformer.
 */
@Singleton
public class TracesModule implements CoreModule {

	private static Logger log = LoggerFactory.getLogger("Trace");

	private final List<String> blacklist;

	private final TracesConfiguration tracesConfig;

	@Inject
	public TracesModule(RebelConfiguration conf, TracesConfiguration tracesConfig) {
		this.tracesConfig = tracesConfig;
		this.blacklist = getBlackList(new FileTracesBlacklist(conf), tracesConfig);
		MethodsFileCleaner.deleteMethodsFile(conf);
	}

	@Override
	public void initialize(BoottimeServices services) {
		TraceCollectingTransformer transformer = new TraceCollectingTransformer(tracesConfig, blacklist);
		services.getInstrumentation().addTransformer(transformer);
	}

	private static List<String> getBlackList(
			TracesBlacklist blacklist, TracesConfiguration tracesConfig) {
		// Starts empty; if the blacklist is disabled or loading throws, this empty list is
		// returned, so JDBC packages are added only when a blacklist loads.
		List<String> list = new ArrayList<String>(1);
		try {
			if (!tracesConfig.blacklistDisabled) {
				list = excludeJdbc(blacklist.load(TraceLog.LIVE_PRUNING_OFF).patterns);
			}
		} catch (Exception x) {
			log.error("Failed to load blacklist: " + x, x);
		}
		return list;
	}

	private static List<String> excludeJdbc(List<String> blacklist) {
		// Copies the loaded patterns so the source list is not modified by addAll below.
		blacklist = new ArrayList<String>(blacklist);
		// A set, so several driver classes in one package add only one pattern.
		Set<String> jdbcs = new HashSet<String>();
		for (String[] classNames : Arrays.asList(
				JdbcClassNames.firstClassNames,
				JdbcClassNames.thirdClassNames,
				JdbcClassNames.secondClassNames)) {
			for (String className : classNames) {
				// For example, "a.b.Driver" gives "a.b.*"; names with no dot, or whose only dot is
				// at index 0, are skipped.
				int lastIndex = className.lastIndexOf('.');
				if (lastIndex > 0) {
					String pack = className.substring(0, lastIndex);
					jdbcs.add(pack + ".*");
				}
			}
		}
		// The package wildcards are appended after the loaded patterns, in HashSet iteration
		// order.
		blacklist.addAll(jdbcs);
		return blacklist;
	}

}
