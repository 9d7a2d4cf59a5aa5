/*
 * Immutable settings for MethodInstrumenter, assembled through the nested Builder. hookOwner names
 * the class whose static push and pop methods are called, and ownerClass the type that push
 * returns and pop receives. classMethodFilters maps a dotted package.SimpleName key to the plain
 * method names or name-plus-descriptor keys allowed in that class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstrumentationConfig {
  public final MethodInfoRegistry registry;
  public final String hookOwner;
  public final String ownerClass;
  public final boolean computeFrames;
  public final Logger logger;
  public final Map<String, Set<String>> classMethodFilters;

  public InstrumentationConfig(
      String hookOwner,
      String ownerClass,
      boolean computeFrames,
      Logger logger,
      Map<String, Set<String>> classMethodFilters) {
    // The registry always comes from the MethodInfoRegistry singleton, never from the builder.
    this.registry = MethodInfoRegistry.getInstance();
    this.hookOwner = hookOwner;
    this.ownerClass = ownerClass;
    this.computeFrames = computeFrames;
    this.logger = logger;
    this.classMethodFilters = classMethodFilters;
  }

  /**
   * Builder for {@link InstrumentationConfig}.
   */
  static final class Builder {
    private String hookOwnerValue;
    private String ownerClassValue;
    private boolean computeFramesValue;
    private Logger loggerValue;
    /**
     * Defaults to an empty map, so MethodInstrumenter's per-method lookup finds no filter and
     * instruments without restriction. setFilters must not pass null, because that lookup calls
     * get on the map directly.
     */
    private Map<String, Set<String>> filtersValue = new HashMap<String, Set<String>>(2);

    private Builder() {
    }

    public static Builder builder() {
      return new Builder();
    }

    public Builder setHookOwner(final String hookOwner) {
      this.hookOwnerValue = hookOwner;
      return this;
    }

    public Builder setOwnerClass(final String ownerClass) {
      this.ownerClassValue = ownerClass;
      return this;
    }

    public Builder setComputeFrames(final boolean computeFrames) {
      this.computeFramesValue = computeFrames;
      return this;
    }

    public Builder setLogger(final Logger logger) {
      this.loggerValue = logger;
      return this;
    }

    public Builder setFilters(final Map<String, Set<String>> filters) {
      this.filtersValue = filters;
      return this;
    }

    public InstrumentationConfig build() {
      // Unset strings stay null and computeFrames stays false. The filters map is handed over as
      // is, without copying.
      return new InstrumentationConfig(
          this.hookOwnerValue, this.ownerClassValue, this.computeFramesValue, this.loggerValue,
          this.filtersValue);
    }
  }

}
