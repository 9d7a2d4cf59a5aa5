/*
 * Decides which classes get traced. A class is traced when the blacklist filter does not match it;
 * a blacklisted class is still traced if the exclusions filter also matches it. The injected
 * constructor builds both filters once from fixed package patterns, lines read from resource
 * files, JDBC driver packages and the keys of the per-method exclusion map, while the protected
 * constructor takes filters that are already built. The expanded files are read only when the
 * expanded blacklist setting is on, and each file load falls back to an empty list when the
 * blacklist is disabled or loading throws.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.FeatureFlags;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.StringSets;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sql.JdbcClassNames;
import com.talnolio.xrebel.traces.BackedUpResourceFile;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Singleton
public class XRebelTracingFilter implements TracingFilter {

  private static final Logger log = LoggerFactory.getLogger("Trace");

  public static final String BLACKLIST_NAME = "traces-blacklist.txt";
  public static final String EXPANDED_BLACKLIST_NAME = "expanded-traces-blacklist.txt";
  public static final String EXPANDED_BLACKLIST_EXCLUSIONS_NAME = "traces-blacklist-exclusions.txt";

  /**
   * Platform package wildcards that are always part of the blacklist, whatever the configuration
   * files contain.
   */
  protected static final List<String> hardcodedBlacklist = Arrays.asList(
          "java.*", "javax.*",
          "sun.*", "sunw.*", "jdk.*", "com.sun.*"
  );

  /**
   * Patterns that put classes back into tracing even when a blacklist pattern also matches them.
   */
  protected static final List<String> hardcodedExclusions = Arrays.asList(
          JavassistNames.dotJoin("org", "springframework.samples.*"),
          "com.talnolio.xhub.server.*",
          "com.sun.faces.*",
          "java.util.concurrent.CompletableFuture*"
  );

  /**
   * Maps a class name to method identifiers, given either as bare names or with JVM descriptors.
   * The keys are added to the exclusions filter by the injected constructor, so these classes pass
   * isTracedClass even though "java.*" blacklists them.
   */
  public static final Map<String, Set<String>> blacklistExcludedMethods = MapFactory.newMap();

  static {
    blacklistExcludedMethods.put("java.util.concurrent.FutureTask", StringSets.of(
            "get"
    ));
    // The flag selects which Thread.join overloads are listed: the no-argument and (long, int)
    // forms when it is on, only join(long) when it is off.
    if (FeatureFlags.extendedThreadJoin) {
      blacklistExcludedMethods.put("java.lang.Thread", StringSets.of(
              "join()V",
              "join(JI)V"
      ));
    } else {
      blacklistExcludedMethods.put("java.lang.Thread", StringSets.of(
              "join(J)V"
      ));
    }
  }

  protected final ClassNameFilter blacklist;
  protected final ClassNameFilter blacklistExclusions;

  @Inject
  public XRebelTracingFilter(TracesConfiguration configuration, RebelConfiguration rebelConfiguration, AgentResourceLoader agentResourceLoader) {
    // The base blacklist file is read whenever the blacklist is not disabled, but both expanded
    // files also need expandedBlacklistEnabled, so with that setting off the exclusions filter
    // holds only the hardcoded patterns and the map keys.
    this(ClassNameFilter.combine(ClassNameFilter.ztInternalPackages,
                    hardcodedBlacklist,
                    loadExclusions(configuration, rebelConfiguration, agentResourceLoader, BLACKLIST_NAME),
                    getJdbcExclusions(),
                    loadExpandedExclusions(configuration, rebelConfiguration, agentResourceLoader, EXPANDED_BLACKLIST_NAME)
            ),
            ClassNameFilter.combine(hardcodedExclusions,
                    ListFactory.toList(blacklistExcludedMethods.keySet()),
                    loadExpandedExclusions(configuration, rebelConfiguration, agentResourceLoader, EXPANDED_BLACKLIST_EXCLUSIONS_NAME)
            )
    );
  }

  protected XRebelTracingFilter(ClassNameFilter blacklist, ClassNameFilter blacklistExclusions) {
    this.blacklist = blacklist;
    this.blacklistExclusions = blacklistExclusions;
    // Both combined filters are logged once at info level, which shows the patterns that actually
    // took effect.
    log.info("Blacklist: " + this.blacklist.toString());
    log.info("Blacklist exclusions: " + this.blacklistExclusions.toString());
  }

  @Override
  public boolean isTracedClass(String dotClassName) {
    // For example, "java.util.concurrent.FutureTask" matches "java.*", but it is also a key of
    // blacklistExcludedMethods, so it is traced; a class outside every blacklist pattern is traced
    // without consulting the exclusions.
    return (!blacklist.matches(dotClassName) ||
            blacklistExclusions.matches(dotClassName));
  }

  private static List<String> loadExpandedExclusions(TracesConfiguration configuration, RebelConfiguration rebelConfiguration, AgentResourceLoader agentResourceLoader, String name) {
    if (rebelConfiguration.expandedBlacklistEnabled) {
      return loadExclusions(configuration, rebelConfiguration, agentResourceLoader, name);
    }
    return Collections.emptyList();
  }

  private static List<String> loadExclusions(TracesConfiguration configuration, RebelConfiguration rebelConfiguration, AgentResourceLoader agentResourceLoader, String name) {
    try {
      // A disabled blacklist skips only the file contents; the hardcoded patterns, JDBC packages
      // and internal packages still apply.
      if (!configuration.blacklistDisabled) {
        return new BackedUpResourceFile(rebelConfiguration, agentResourceLoader, name).loadIfModified(-1L).lines;
      }
    } catch (Exception e) {
      // A failed load is logged and treated as an empty file, so construction continues and the
      // affected classes are traced rather than blocked.
      log.error("Failed to load blacklist: " + e, e);
    }
    return Collections.emptyList();
  }

  /**
   * Turns each JDBC class name into a wildcard for its package, so "a.b.Conn" becomes "a.b.*".
   * Names with no dot or a leading dot (index 0) are skipped, and the set collapses classes that
   * share a package into one pattern.
   */
  private static List<String> getJdbcExclusions() {
    Set<String> result = new HashSet<>();
    for (String[] list : Arrays.asList(JdbcClassNames.connectionClassNames, JdbcClassNames.statementClassNames, JdbcClassNames.resultSetClassNames)) {
      for (String name : list) {
        int index = name.lastIndexOf('.');
        if (index > 0) {
          result.add(name.substring(0, index) + ".*");
        }
      }
    }
    return new ArrayList<>(result);
  }

}
