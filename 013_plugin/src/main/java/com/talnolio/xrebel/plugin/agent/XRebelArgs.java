/*
 * Builds the agent's JVM arguments: a -javaagent argument whose path follows a colon, and five
 * system properties for the IDE name, product, version, plugin version and install id.
 */
package com.talnolio.xrebel.plugin.agent;

import java.io.File;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgTriple;

/**
 * Factory for generating similar looking arguments for things like agent-jars
 */
public class XRebelArgs {
  public static ArgTriple<String> agent(File xebelJar) {
    // The value pattern lets arguments for different jar paths match. For example,
    // -javaagent:/tmp/a/xrebel.jar matches agent(new File(".")), which is how XRebelAgent finds
    // and removes existing entries.
    return Arg.tripleWithPath("-javaagent", ":", xebelJar).withValuesMatching(".*xrebel\\.jar");
  }

  public static ArgTriple<String> rebelEnvIde(String id) {
    return Arg.property("xrebel.ide.name", id);
  }

  public static ArgTriple<String> rebelEnvIdeProduct(String productName) {
    return Arg.property("xrebel.ide.product", productName);
  }

  public static ArgTriple<String> rebelEnvIdeVersion(String version) {
    return Arg.property("xrebel.ide.version", version);
  }

  public static ArgTriple<String> rebelEnvIdePluginVersion(String version) {
    return Arg.property("xrebel.ide.plugin_version", version);
  }

  public static ArgTriple<String> rebelEnvInstallId(String installId) {
    return Arg.property("xrebel.ide.install_id", installId);
  }
}
