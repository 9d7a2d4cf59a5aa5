package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.IArgument;

/**
 * The JRebel agent a launch uses: its jar and the argument that loads it.
 */
public class JRebel {

  private final JRebelJar jar;

  /** Throws IllegalArgumentException when the file is not a usable agent jar. */
  public JRebel(File agentJar) {
    // JRebelJar does the checking, so a file that fails them never yields a JRebel.
    this.jar = new JRebelJar(agentJar);
  }

  public JRebelJar getJRebelJar() {
    return jar;
  }

  public String getVersionString() {
    return jar.getVersionString();
  }

  public Version getVersion() {
    // A new Version is parsed from the manifest string on every call.
    return new Version(jar.getVersionString());
  }

  /**
   * This is the same string as getVersionString.
   */
  public String getImplementationVersion() {
    return jar.getVersionString();
  }

  /** -javaagent:&lt;jar&gt; */
  public IArgument getAgentArg() {
    // Gives -javaagent: followed by the jar's path.
    return Arg.tripleWithPath("-javaagent", ":", jar.getFile());
  }

  @Override
  public String toString() {
    return "Agent " + getVersionString() + " at " + jar;
  }
}
