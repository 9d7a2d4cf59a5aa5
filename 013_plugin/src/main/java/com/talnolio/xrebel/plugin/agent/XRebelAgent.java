/*
 * Describes the agent to the launcher library: where its jar is, which launch variables refer to
 * it, and which JVM arguments switch it on or off. getJVMArgAdditions builds the agent argument
 * and five system properties and folds in the removals. isEnabledIn looks for the -javaagent entry
 * in a configuration's arguments. Both change sets read the installation id through the plugin's
 * shared instance, so the plugin must be started.
 */
package com.talnolio.xrebel.plugin.agent;

import com.talnolio.eclipse.launcher.plugin.Agent;
import com.talnolio.eclipse.launcher.plugin.PlatformInfo;
import com.talnolio.xrebel.plugin.XRebelPlugin;

import java.io.File;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgRegex;
import org.zeroturnaround.common.args.store.IArgStore;

public class XRebelAgent implements Agent {

  /**
   * Matches ${xrebel_args}, ${xrebel_args.unquoted} and forms with a colon suffix such as
   * ${xrebel_args:abc}, capturing the text after the colon ("abc") in group 1.
   */
  private static final ArgRegex ANY_XREBEL_ARGS = new ArgRegex("\\$\\{xrebel_args(?:\\.unquoted)?(?:\\:(.*?))?\\}");

  private static final String XREBEL_ARGS = "xrebel_args";
  private static final String XREBEL_ARGS_UNQUOTED = "xrebel_args.unquoted";

  private final File xrebelJar;

  public XRebelAgent(File xrebelJar) {
    this.xrebelJar = xrebelJar;
  }

  public ArgRegex getAnyArgs() {
    return ANY_XREBEL_ARGS;
  }

  public String getArgnameQuoted() {
    return XREBEL_ARGS;
  }

  public String getArgnameUnquoted() {
    return XREBEL_ARGS_UNQUOTED;
  }

  @Override
  public boolean isEnabledIn(IArgStore argStore) {
    // Any path works because agent() matches values by the pattern .*xrebel\.jar, so a -javaagent
    // entry for any jar with that name counts as enabled.
    File dummyFile = new File(".");
    return argStore.contains(XRebelArgs.agent(dummyFile));
  }

  public ArgChanges getJVMArgAdditions() {
    ArgChanges changes = new ArgChanges();
    changes.add(XRebelArgs.agent(xrebelJar));
    changes.add(XRebelArgs.rebelEnvIde("Eclipse"));
    changes.add(XRebelArgs.rebelEnvIdeProduct(PlatformInfo.getProductNameArgValue()));
    changes.add(XRebelArgs.rebelEnvIdeVersion(PlatformInfo.getVersion()));
    changes.add(XRebelArgs.rebelEnvIdePluginVersion(PlatformInfo.getFeatureVersion(XRebelPlugin.FEATURE_ID)));
    changes.add(XRebelArgs.rebelEnvInstallId(XRebelPlugin.getDefault().getInstallationId()));
    // Also merges in the removal set from getJVMArgRemovals, which names the same six arguments.
    changes.merge(getJVMArgRemovals());
    return changes;
  }

  public ArgChanges getJVMArgRemovals() {
    ArgChanges changes = new ArgChanges();
    File dummyFile = new File(".");
    // As in isEnabledIn, the pattern rather than this path decides which -javaagent entry is
    // removed.
    changes.remove(XRebelArgs.agent(dummyFile));
    changes.remove(XRebelArgs.rebelEnvIde("Eclipse"));
    changes.remove(XRebelArgs.rebelEnvIdeProduct(PlatformInfo.getProductNameArgValue()));
    changes.remove(XRebelArgs.rebelEnvIdeVersion(PlatformInfo.getVersion()));
    changes.remove(XRebelArgs.rebelEnvIdePluginVersion(PlatformInfo.getFeatureVersion(XRebelPlugin.FEATURE_ID)));
    changes.remove(XRebelArgs.rebelEnvInstallId(XRebelPlugin.getDefault().getInstallationId()));
    return changes;
  }

  public File getAgentLocation() {
    return xrebelJar;
  }

  public String getName() {
    return "XRebel";
  }
}
