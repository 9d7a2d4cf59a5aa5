/*
 * Resolves Eclipse dynamic variables to an agent's JVM argument additions, rendered as a string.
 * Each agent owns two variable names, and any other name resolves to an empty string. The quoted
 * name gets the QUOTED formatter. The unquoted name gets ID, or SHORT_FILE_NAMES when the agent's
 * absolute path contains a space.
 */
package com.talnolio.eclipse.launcher.plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringArgStore;

public abstract class AgentArgsResolver implements IDynamicVariableResolver {

  private final Agent agent;
  private final String argnameQuoted;
  private final String argnameUnquoted;

  public AgentArgsResolver(Agent agent) {
    this.agent = agent;
    this.argnameQuoted = agent.getArgnameQuoted();
    // Both names are read once here, so the agent must supply them when the resolver is built.
    this.argnameUnquoted = agent.getArgnameUnquoted();
  }

  @Override
  public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
    if (!this.argnameQuoted.equals(variable.getName()) && !this.argnameUnquoted.equals(variable.getName())) {
      // not one of this agent's variables; ignore
      return "";
    }

    ArgChanges args = agent.getJVMArgAdditions();
    boolean isQuoted = this.argnameQuoted.equals(variable.getName());
    return createArgStore(isQuoted).preview(args);
  }

  private StringArgStore createArgStore(boolean quoted) {
    if (quoted) {
      return new StringArgStore("", ArgFormatter.QUOTED, false);
    } else {
      // For example, an agent at C:\My Tools\agent.jar gets SHORT_FILE_NAMES, while one at
      // /opt/agent.jar gets ID.
      return new StringArgStore("", agentPathHasSpaces() ? ArgFormatter.SHORT_FILE_NAMES : ArgFormatter.ID, false);
    }
  }

  private boolean agentPathHasSpaces() {
    try {
      // Any exception while locating the agent, including a null location, counts as having no
      // spaces.
      return this.agent.getAgentLocation().getAbsolutePath().contains(" ");
    } catch (Exception e) {
      return false;
    }
  }
}
