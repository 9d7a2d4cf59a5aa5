/*
 * Describes an agent that the launcher can add to a JVM. It gives the agent's variable names, the
 * JVM argument changes to add or remove, its file location, and a check of whether stored
 * arguments enable it.
 */
package com.talnolio.eclipse.launcher.plugin;

import java.io.File;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgRegex;
import org.zeroturnaround.common.args.store.IArgStore;

public interface Agent {

  public String getArgnameQuoted();

  public String getArgnameUnquoted();

  public ArgChanges getJVMArgRemovals();

  public ArgChanges getJVMArgAdditions();

  public String getName();

  public File getAgentLocation();

  public boolean isEnabledIn(IArgStore argumentValues);

  public ArgRegex getAnyArgs();

}
