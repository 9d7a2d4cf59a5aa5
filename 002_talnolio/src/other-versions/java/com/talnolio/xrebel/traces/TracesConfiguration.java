/*
 * Reads every trace setting once, at construction, from a property source, falling back to
 * built-in defaults. All fields are final, so later property changes are not seen. The injected
 * constructor takes the reader from the configuration, and the other constructor accepts any
 * reader directly.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;

@Singleton
public class TracesConfiguration {
  public final boolean treeStack;
  public final boolean debugMethodInfo;
  public final boolean countMethods;
  public final long pruningThreshold;
  public final double filterThreshold;
  public final String timeProvider;
  public final boolean dumpBytecode;
  public final String dumpBytecodePath;
  public final boolean dumpBytecodeAll;
  public final boolean ignoreCollections;
  public final boolean printAnalysis;
  public final boolean compensation;
  public final Integer compensationValue;
  public final Integer compensationPruned;
  public final boolean showAllIo;
  public final int maxReported;
  public final float samplingPercent;
  public final long countThreshold;
  public final long minRequestTime;
  public final double percentageThreshold;
  public final boolean traceJdbc;
  public final boolean filterResources;

  @Inject
  public TracesConfiguration(RebelConfiguration conf) {
    this(conf.propertySourceReader);
  }

  public TracesConfiguration(PropertySourceReader properties) {
    Long oldPruningThreshold = properties.getLong("xrebel.pruning.threshold");

    this.treeStack = properties.getBooleanOrDefault("xrebel.traces.treestack", true);
    this.debugMethodInfo = properties.getBooleanOrDefault("xrebel.traces.debug_mi", false);
    this.countMethods = properties.getBooleanOrDefault("xrebel.traces.count_methods", true);
    // When the top-level pruning property is set, it replaces 1000 as the default. The traces
    // pruning key still takes priority over both.
    this.pruningThreshold = properties.getLongOrDefault("xrebel.traces.pruning_threshold", oldPruningThreshold != null ? oldPruningThreshold : 1000);
    this.filterThreshold = properties.getDoubleOrDefault("xrebel.traces.filter_threshold", .01);
    this.timeProvider = properties.getStringOrDefault("xrebel.traces.time_provider", "busy");
    this.dumpBytecodeAll = properties.getBooleanOrDefault("xrebel.traces.dump_bytecode_all", false);
    // dumpBytecode is true whenever dumpBytecodeAll is true, whatever its own property says.
    this.dumpBytecode = this.dumpBytecodeAll || properties.getBooleanOrDefault("xrebel.traces.dump_bytecode", false);
    this.dumpBytecodePath = properties.getStringOrDefault("xrebel.traces.dump_bytecode_path", null);
    this.ignoreCollections = properties.getBooleanOrDefault("xrebel.traces.ignore_collections", true);
    // Unlike the other settings, this reads a JVM system property through Boolean.getBoolean, so
    // only a -D flag set to true enables it.
    this.printAnalysis = Boolean.getBoolean("xrebel.traces.print_analysis");
    this.compensation = properties.getBooleanOrDefault("xrebel.traces.compensation", false);
    // These two settings stay null when unset, because they have no default.
    this.compensationValue = properties.getInteger("xrebel.traces.compensation.value");
    this.compensationPruned = properties.getInteger("xrebel.traces.compensation.pruned");
    this.showAllIo = properties.getBooleanOrDefault("xrebel.traces.show_all_io", true);
    this.traceJdbc = properties.getBooleanOrDefault("xrebel.traces.trace_jdbc", false);
    this.maxReported = properties.getIntOrDefault("xrebel.traces.top.max_reported", 5);
    // The double setting is narrowed to float, with a default of 1.
    this.samplingPercent = (float) properties.getDoubleOrDefault("xrebel.traces.top.sampling_percent", 1);
    this.percentageThreshold = properties.getDoubleOrDefault("xrebel.traces.top.percentage_threshold", 5);
    // The default count threshold is 100 * 1000, which is 100000.
    this.countThreshold = properties.getLongOrDefault("xrebel.traces.top.count_threshold", 100 * 1000);
    this.minRequestTime = properties.getLongOrDefault("xrebel.traces.top.min_request_time", 100);
    this.filterResources = properties.getBooleanOrDefault("xrebel.traces.filter_resources", true);

  }

}
