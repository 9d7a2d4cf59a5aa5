package org.zeroturnaround.jrebel.client.args;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.talnolio.javarebel.idea.plugin.runner.args.ParametersListArgStore;
import com.talnolio.javarebel.idea.plugin.runner.args.ProgressIndicatorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.jrebel.client.JRebel;

/**
 * The patcher's core step, as JRebelRunUtils.patch does it: the agent and the project path
 * variables are added to a launch's VM arguments, once, however often the launch is patched.
 */
public class LaunchingArgsPatchTest {

  @Test
  public void agentAndProjectPathsAreAddedToTheVmArgumentsOnce() throws Exception {
    File dir = Files.createTempDirectory("agent").toFile();
    File jar = new File(dir, "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The jar holds only this manifest; the launch is patched here, never started.
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      out.flush();
    }
    File moduleRoot = Files.createTempDirectory("core").toFile();
    // Module id core maps to moduleRoot, which becomes the value of rebel.projectpath.core.
    LaunchingArgs args = new LaunchingArgs(() -> new JRebel(jar), null, () -> Collections.singletonMap("core", moduleRoot));

    JavaParameters parameters = new JavaParameters();
    parameters.getVMParametersList().add("-Xmx256m");
    // Patched twice: the second pass must find the arguments already there and add nothing.
    for (int i = 0; i < 2; i++) {
      ArgChanges changes = args.getInstallationArgs(null, new ProgressIndicatorAdapter(new ProgressIndicatorBase()));
      changes.merge(args.getRebelProjectPathArgs());
      new ParametersListArgStore(parameters.getVMParametersList(), ArgFormatter.ID).apply(changes);
    }

    List<String> vm = Arrays.asList(parameters.getVMParametersList().getArray());
    assertTrue(vm.toString(), vm.contains("-javaagent:" + jar.getAbsolutePath()));
    assertTrue(vm.toString(), vm.contains("-Drebel.projectpath.core=" + moduleRoot.getAbsolutePath()));
    // 3 = -Xmx256m, the -javaagent and the project path; any duplicate from the second pass would
    // raise this count.
    assertEquals(vm.toString(), 3, vm.size());
  }
}
