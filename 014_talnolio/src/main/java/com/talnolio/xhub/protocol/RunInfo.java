/*
 * Immutable description of an agent run: run id, time zone string, user name and the agent
 * version. The private constructor leaves all four null.
 */
package com.talnolio.xhub.protocol;

import java.util.UUID;

public class RunInfo {

  public final UUID runId;
  public final String timeZone;
  public final String username;
  public final AgentVersion agentVersion;

  private RunInfo() {
    runId = null;
    timeZone = null;
    username = null;
    agentVersion = null;
  }

  public RunInfo(UUID runId, String timeZone, String username, AgentVersion agentVersion) {
    this.runId = runId;
    this.timeZone = timeZone;
    this.username = username;
    this.agentVersion = agentVersion;
  }
}
