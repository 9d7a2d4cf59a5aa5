/*
 * Top-level payload for one event: project id, app info, event stats, run info, and optionally the
 * root event and sampling info. The shorter constructors chain into the six-argument one and pass
 * null for each omitted trailing argument. stripRootEvent and withSamplingInfo return new
 * snapshots and leave the original unchanged.
 */
package com.talnolio.xhub.protocol;

import com.talnolio.xhub.xrprotocol.Event;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * Container for incoming event data sent via json
 */
@JsonPropertyOrder({"protocolVersion", "projectId", "appInfo", "eventStats", "runInfo", "samplingInfo"})
public class IncomingEventSnapshot {

  // The constant initializer means every instance, including one made by the private constructor,
  // reports protocol version 3, and no constructor can change it.
  public final int protocolVersion = 3;
  public final long projectId;
  public final AppInfo appInfo;
  public final EventStats eventStats;
  public final RunInfo runInfo;

  @Nullable public final Event rootEvent; // can be null
  @Nullable public final Sampling samplingInfo; // can be null

  private IncomingEventSnapshot() {
    projectId = 0;
    appInfo = null;
    eventStats = null;
    runInfo = null;
    rootEvent = null;
    samplingInfo = null;
  }

  public IncomingEventSnapshot(long projectId, AppInfo appInfo, EventStats eventStats, RunInfo runInfo) {
    this(projectId, appInfo, eventStats, runInfo, null);
  }

  public IncomingEventSnapshot(long projectId, AppInfo appInfo, EventStats eventStats, RunInfo runInfo, Event rootEvent) {
    this(projectId, appInfo, eventStats, runInfo, rootEvent, null);
  }

  public IncomingEventSnapshot(long projectId, AppInfo appInfo, EventStats eventStats, RunInfo runInfo, Event rootEvent, Sampling samplingInfo) {
    this.projectId = projectId;
    this.appInfo = appInfo;
    this.eventStats = eventStats;
    this.runInfo = runInfo;
    this.rootEvent = rootEvent;
    this.samplingInfo = samplingInfo;
  }

  @JsonIgnore
  public IncomingEventSnapshot stripRootEvent() {
    // Every field except rootEvent is carried over, so sampling info survives the strip.
    return new IncomingEventSnapshot(projectId,
      appInfo,
      eventStats,
      runInfo,
      null, // skip root info
      samplingInfo
    );
  }

  @JsonIgnore
  public IncomingEventSnapshot withSamplingInfo(EventStats eventStats, Sampling samplingInfo) {
    return new IncomingEventSnapshot(projectId,
      appInfo,
      eventStats,
      runInfo,
      rootEvent,
      samplingInfo
    );
  }
}
