package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.TracesTransformer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TracesBlacklist;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sql.JdbcClassNames;
import com.talnolio.xrebel.traces.TraceMethodsCleaner;
import com.talnolio.xrebel.traces.TracesBlacklistFile;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class TracesModule implements CoreModule {

	private static Logger log = LoggerFactory.getLogger("Trace");

	private final List<String> blacklist;
	private final TracesConfiguration tracesConfig;

	@Inject
	public TracesModule(RebelConfiguration conf, TracesConfiguration tracesConfig){
		this.tracesConfig = tracesConfig;
		blacklist = getBlackList(new TracesBlacklistFile(conf), tracesConfig);
		// Runs once per module construction, before the transformer is registered in initialize.
		TraceMethodsCleaner.deleteMethodsFile(conf);
	}

	@Override
	public void initialize(BoottimeServices svc) {
		TracesTransformer trace = new TracesTransformer(tracesConfig, blacklist);

		svc.getInstrumentation().addTransformer(trace);
	}

	/**
	 * Returns an empty list when JDBC tracing is on or reading fails; a read error is logged, not
	 * thrown, so startup goes on without a blacklist.
	 */
	private static List<String> getBlackList(TracesBlacklist tBlacklist, TracesConfiguration tracesConfig){
		List<String> classNames = new ArrayList<String>(1);

		try {
			if(!tracesConfig.traceJdbc){
				classNames = excludeJdbc(tBlacklist.readTrace(TraceLog.LIVE_PRUNING_OFF).classNames);
			}

		} catch (Exception e) {
			log.error("Failed to load blacklist: " + e, e);
		}

		return classNames;
	}

	/**
	 * Adding prepared blacklist of JDBC driver class names to the user-specified blacklist
	 */
	private static List<String> excludeJdbc(List<String> classNames) {
		// user specified black list
		List<String> classNamesCp = new ArrayList<String>(classNames);

		// A set so that driver, data source and connection classes sharing a package add one
		// wildcard entry only.
		Set<String> jdbcBlacklist = new HashSet<String>();

		for (String[] names : Arrays.asList(JdbcClassNames.DRIVER_CLASSES, JdbcClassNames.DATA_SOURCE_CLASSES, JdbcClassNames.CONNECTION_CLASSES)) {
			for (String name : names) {
				int end = name.lastIndexOf('.');
				// Names without a package, or starting with a dot, give no package wildcard and
				// are skipped.
				if (end > 0) {
					// want classes in the same package to be blacklisted too
					jdbcBlacklist.add(name.substring(0, end) + ".*");
				}
			}
		}

		// add JDBC blacklist
		classNamesCp.addAll(jdbcBlacklist);

		// A fresh list holding the user entries first, then the JDBC package wildcards in set
		// order; the input list is left as it was.
		return classNamesCp;
	}
}
