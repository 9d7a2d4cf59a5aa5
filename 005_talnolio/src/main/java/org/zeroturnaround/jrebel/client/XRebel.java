package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.util.JarUtil;
import org.zeroturnaround.common.args.IArgument;

/**
 * The XRebel agent a launch uses: its jar and the argument that loads it.
 */
public class XRebel {

  private final File agentJar;

  public XRebel(String agentPath) {
    // The path is not checked here. Unlike JRebel, an XRebel can name a missing file.
    this.agentJar = new File(agentPath);
  }

  public File getAgentJar() {
    return agentJar;
  }

  /** The version in the jar's manifest, or null. */
  public String getSpecificationVersion() {
    // The jar's manifest is read on every call.
    return JarUtil.getJarSpecificationVersionString(agentJar);
  }

  /** -javaagent:&lt;jar&gt; */
  public IArgument getAgentArg() {
    return Arg.tripleWithPath("-javaagent", ":", agentJar);
  }

  @Override
  public String toString() {
    return "Profiling agent at " + agentJar;
  }
}
