package org.zeroturnaround.jrebel.client.args;

import java.io.File;
import java.util.Map;
import java.util.function.Supplier;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.XRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The JVM arguments that start an application with the agents: the agent arguments, the IDE the
 * launch comes from, and the project path variables (rebel.projectpath.&lt;id&gt;) that rebel.xml
 * files refer to. An agent whose supplier is null is not added.
 */
public class LaunchingArgs {

  private static final Log log = Log.getInstance(LaunchingArgs.class);

  /** The projects (id to root directory) of the IDE. */
  public interface DefaultProjectPathsProvider {
    Map<String, File> getProjects();
  }

  /**
   * A null supplier leaves that agent out. A null jrebel also leaves out the environment and
   * project path arguments.
   */
  private final Supplier<JRebel> jrebel;
  private final Supplier<XRebel> xrebel;
  private final DefaultProjectPathsProvider projectPaths;

  public LaunchingArgs(Supplier<JRebel> jrebel, Supplier<XRebel> xrebel, DefaultProjectPathsProvider projectPaths) {
    this.jrebel = jrebel;
    this.xrebel = xrebel;
    this.projectPaths = projectPaths;
  }

  /** The agent arguments; finding the agents may take a while and runs as a sub task of the monitor. */
  public ArgChanges getInstallationArgs(JavaVM jvm, ProgressMonitor monitor) throws Exception {
    log.debug("Installation arguments for VM {}", jvm == null ? null : jvm.pathToJavaExe());
    // The suppliers are called inside the sub task, so the monitor shows progress while the agents
    // are found.
    return monitor.syncExecLongRunningSubTask("Preparing agents", m -> {
      ArgChanges changes = new ArgChanges();
      if (jrebel != null) {
        // The JRebel supplier has to yield an agent, because its result is used without a null
        // check.
        changes.add(jrebel.get().getAgentArg());
      }
      if (xrebel != null) {
        // The XRebel supplier may yield null, which leaves that agent out of the launch.
        XRebel x = xrebel.get();
        if (x != null) {
          changes.add(x.getAgentArg());
        }
      }
      return changes;
    });
  }

  /** Which IDE and plug-in start the application (only when JRebel is in the launch). */
  public ArgChanges getEnvironmentArgs() {
    ArgChanges changes = new ArgChanges();
    // These properties go only with the JRebel agent, so an XRebel-only launch has none.
    if (jrebel != null) {
      JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
      changes.add(Arg.property("rebel.env.ide", settings.getIdeName()));
      changes.add(Arg.property("rebel.env.ide.version", settings.getIdeVersion()));
      changes.add(Arg.property("rebel.env.ide.plugin.version", settings.getIdePluginVersion()));
    }
    return changes;
  }

  /** -Drebel.projectpath.&lt;id&gt;=&lt;root&gt; for each project the provider knows. */
  public ArgChanges getRebelProjectPathArgs() {
    ArgChanges changes = new ArgChanges();
    if (jrebel != null && projectPaths != null) {
      for (Map.Entry<String, File> e : projectPaths.getProjects().entrySet()) {
        // Each project becomes one argument. Id core with root /work/core gives
        // -Drebel.projectpath.core=/work/core, and the order follows the provider's map.
        changes.add(Arg.tripleWithPath("-Drebel.projectpath." + e.getKey(), "=", e.getValue()));
      }
    }
    return changes;
  }
}
