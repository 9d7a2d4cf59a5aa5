/*
 * Decides which classes get traced by combining a whitelist with a blacklist: a class is traced
 * when the whitelist matches it or the blacklist does not. The blacklist joins hardcoded platform
 * package patterns with entries loaded through TracesBlacklistManager plus wildcard patterns for
 * JDBC driver, pool and connection packages. The whitelist joins hardcoded patterns with the
 * classes named in the static whitelisted-method map. Both filters are built once in the injected
 * constructor and logged.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.JavaVersionFlags;
import com.talnolio.xrebel.MethodMapFactory;
import com.talnolio.xrebel.MethodSetFactory;
import com.talnolio.xrebel.PatternListConverter;
import com.talnolio.xrebel.sql.JdbcPackageLists;
import com.talnolio.xrebel.traces.TracesBlacklistManager;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XRebel-specific implementation of {@link TracingFilter} which takes into
 * account the blacklist and whitelist to see if some class should be traced.
 * 
 * @see TracesBlacklistManager
 * @see PatternListConverter
 * 
 */
@Singleton
public class XRebelTracingFilter implements TracingFilter {

  private static final Logger log = LoggerFactory.getLogger("Trace");

  /**
   * Prefix patterns for platform packages, excluded from tracing unless the whitelist also
   * matches.
   */
  protected static final List<String> hardcodedBlacklist = Arrays.asList("java.*", "javax.*",
      "sun.*", "sunw.*", "jdk.internal.*", "com.sun.*");

  /**
   * Because isTracedClass checks the whitelist first, a class matched here is traced even if a
   * blacklist pattern such as com.sun.* also matches it.
   */
  protected static final List<String> hardcodedWhitelist = Arrays.asList(
      "org.springframework.samples.*", "com.talnolio.xhub.server.*", "com.sun.faces.*");

  /**
   * Whitelisted methods which we always trace.
   * <p>
   * NB: we also whitelist certain method and it also whitelists entire class.
   */
  public static final Map<String, Set<String>> whitelistedMethods = MethodMapFactory.create();
  static {
    whitelistedMethods.put("java.util.concurrent.FutureTask", MethodSetFactory.create("get"));

    // Which Thread.join descriptors are listed depends on JavaVersionFlags.isModernJvm; the Thread
    // class itself is whitelisted either way, since only the map keys feed the whitelist.
    if (JavaVersionFlags.isModernJvm) {
      whitelistedMethods.put("java.lang.Thread",
          MethodSetFactory.create("join()V", "join(JI)V"));
    } else {
      whitelistedMethods.put("java.lang.Thread", MethodSetFactory.create("join(J)V"));
    }
  }

  protected final ClassNameFilter blacklist;
  protected final ClassNameFilter whitelist;

  @Inject
  public XRebelTracingFilter(TracesConfiguration configuration, TracesBlacklistManager blacklistManager) {
    // First part of the blacklist rule is hardcoded in this tool and then
    // configurable blacklist is loaded.
    this(ClassNameFilter.of(ClassNameFilter.PREFIX, hardcodedBlacklist,
            getBlackList(blacklistManager, configuration)),
        ClassNameFilter.of(hardcodedWhitelist, PatternListConverter.convert(whitelistedMethods.keySet())));
  }

  protected XRebelTracingFilter(ClassNameFilter blacklist, ClassNameFilter whitelist) {
    this.blacklist = blacklist;
    this.whitelist = whitelist;

    log.info("Blacklist: " + this.blacklist.toString());
    log.info("Whitelist: " + this.whitelist.toString());
  }

  @Override
  public boolean isTracedClass(String classNameJava) {
    return whitelist.matches(classNameJava) || !blacklist.matches(classNameJava);
  }

  protected static List<String> getBlackList(TracesBlacklistManager blacklistManager,
      TracesConfiguration configuration) {

    // Starts empty so that a disabled blacklist or a load failure leaves only the hardcoded
    // entries.
    List<String> blacklist = new ArrayList<String>(1);
    try {
      if (! configuration.disableBlacklist) {
        blacklist = excludeJdbc(blacklistManager.load(-1L).entries);
      }
    } catch (Exception e) {
      log.error("Failed to load blacklist: " + e, e);
    }
    return blacklist;
  }

  private static List<String> excludeJdbc(List<String> blacklist) {
    // Copies the list so that adding the JDBC patterns never mutates the loaded entries.
    blacklist = new ArrayList<String>(blacklist);

    // A set, so packages sharing a parent produce a single pattern.
    Set<String> jdbcBlacklist = new HashSet<String>();
    for (String[] packages : Arrays.asList(JdbcPackageLists.DRIVER_PACKAGES,
        JdbcPackageLists.POOL_PACKAGES, JdbcPackageLists.CONNECTION_PACKAGES)) {
      for (String pkg : packages) {
        // only consider the prefix before the last dot
        int lastDot = pkg.lastIndexOf('.');
        // For example, com.example.driver becomes com.example.*; a name with no dot, or whose last
        // dot is at index 0, is skipped because lastDot is not above zero.
        if (lastDot > 0) {
          jdbcBlacklist.add(pkg.substring(0, lastDot) + ".*");
        }
      }
    }

    blacklist.addAll(jdbcBlacklist);
    return blacklist;
  }
}
