/*
 * Reads the trace settings once from a property source into final fields. Each field has a default
 * that is used when its property is absent. The injected constructor takes the reader from the
 * agent configuration.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;

@Singleton
public class TracesConfiguration {

  /**
   * Names accepted by the time_provider property; busy is the default.
   */
  public static enum TimeProviderType {
    busy, sleep, nano
  }

  public final boolean lineNumbers;
  public final boolean countMethods;
  public final long pruningThreshold;
  public final double filterThreshold;
  public final boolean dumpBytecode;
  public final String dumpBytecodePath;
  public final boolean dumpBytecodeAll;
  public final boolean ignoreCollections;
  public final boolean printAnalysis;
  public final boolean showAllIo;
  public final int topMaxReported;
  public final float topSamplingPercent;
  public final long topCountThreshold;
  public final long topMinRequestTime;
  public final double topPercentageThreshold;
  public final boolean traceJdbc;
  public final boolean filterResources;
  public final boolean enabled;
  public final Boolean constructors;
  public final TimeProviderType timeProvider;
  public final long sleepTimeNs;
  public final boolean blacklistDisabled;
  public final boolean traceLogStackEnabled;

  @Inject
  public TracesConfiguration(RebelConfiguration conf) {
    this(conf.propertySourceReader);
  }

  public TracesConfiguration(PropertySourceReader reader) {
    lineNumbers = reader.getBooleanProperty("xrebel.traces.line_numbers", true);
    countMethods = reader.getBooleanProperty("xrebel.traces.count_methods", true);
    pruningThreshold = reader.getLongProperty("xrebel.traces.pruning_threshold", 1000L);
    filterThreshold = reader.getDoubleProperty("xrebel.traces.filter_threshold", 0.01);
    dumpBytecodeAll = reader.getBooleanProperty("xrebel.traces.dump_bytecode_all", false);
    // Setting dump_bytecode_all forces dumpBytecode on, whatever dump_bytecode says.
    dumpBytecode = dumpBytecodeAll || reader.getBooleanProperty("xrebel.traces.dump_bytecode", false);
    // Stays null when the path property is unset.
    dumpBytecodePath = reader.getPropertyOrDefault("xrebel.traces.dump_bytecode_path", (String) null);
    ignoreCollections = reader.getBooleanProperty("xrebel.traces.ignore_collections", true);
    // Read from JVM system properties through Boolean.getBoolean rather than from the reader, so
    // it is true only when the -D value equals "true" ignoring case.
    printAnalysis = Boolean.getBoolean("xrebel.traces.print_analysis");
    showAllIo = reader.getBooleanProperty("xrebel.traces.show_all_io", true);
    traceJdbc = reader.getBooleanProperty("xrebel.traces.trace_jdbc", false);

    topMaxReported = reader.getIntProperty("xrebel.traces.top.max_reported", 5);
    // Read as a double and narrowed to float, with a default of 1.0.
    topSamplingPercent = (float) reader.getDoubleProperty("xrebel.traces.top.sampling_percent", 1.0);
    topPercentageThreshold = reader.getDoubleProperty("xrebel.traces.top.percentage_threshold", 5.0);
    topCountThreshold = reader.getLongProperty("xrebel.traces.top.count_threshold", 100000L);
    topMinRequestTime = reader.getLongProperty("xrebel.traces.top.min_request_time", 100L);

    filterResources = reader.getBooleanProperty("xrebel.traces.filter_resources", true);
    enabled = reader.getBooleanProperty("xrebel.traces.enabled", true);
    constructors = reader.getBooleanProperty("xrebel.traces.constructors", false);
    timeProvider = reader.getEnumProperty("xrebel.traces.time_provider", TimeProviderType.class, TimeProviderType.busy);
    // Clamped to at least one nanosecond, so a configured 0 or -5 becomes 1; the default is 1000.
    sleepTimeNs = Math.max(1, reader.getLongProperty("xrebel.traces.time_provider.sleep_time.ns", 1000L));
    blacklistDisabled = reader.getBooleanProperty("xrebel.traces.blacklist_disabled", false);
    traceLogStackEnabled = reader.getBooleanProperty("xrebel.traces.trace_log_stack", false);
  }
}
