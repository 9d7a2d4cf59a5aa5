/*
 * Resolves launch argument variables for the agent taken from the shared plugin instance when the
 * resolver is constructed.
 */
package com.talnolio.xrebel.plugin.agent;

import com.talnolio.eclipse.launcher.plugin.AgentArgsResolver;
import com.talnolio.xrebel.plugin.XRebelPlugin;

public class XRebelArgsResolver extends AgentArgsResolver {

  public XRebelArgsResolver() {
    super(XRebelPlugin.getDefault().getAgent());
  }
}
