package com.talnolio.xrebel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In an Equinox runtime, the launcher's providers (003, found through its extension points) put the agent of
 * this plug-in into a Java launch configuration, a GlassFish domain.xml, a Liberty jvm.options, a WebLogic
 * launch's environment and a Geronimo server's VM arguments, and ${xrebel_args} expands to the agent's arguments.
 */
public class LauncherProvidersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  @SuppressWarnings("unchecked")
  public void javaApplicationGetsAgentVariableThatExpands() throws Exception {
    // The driver is called by its simple class name and hands back strings only; the keys read
    // below are the ones it fills.
    Map<String, String> result = (Map<String, String>) EclipseRuntime.get().call("LauncherProvidersDriver", "javaApplication");

    assertEquals("-Xmx256m ${xrebel_args}", result.get("vmArgs"));
    assertEquals("true", result.get("enabled"));
    String expanded = result.get("expanded");
    assertTrue(expanded, expanded.startsWith("-Xmx256m -javaagent:"));
    assertTrue(expanded, expanded.contains("xrebel.jar -Dxrebel.ide.name=Eclipse"));
    assertTrue(expanded, expanded.contains("-Dxrebel.ide.install_id="));
    // Switched off, only the variable and the space before it go: "-Xmx256m ${xrebel_args}"
    // becomes "-Xmx256m".
    assertEquals("-Xmx256m", result.get("vmArgsOff"));
  }

  @Test
  public void glassFishDomainXmlGetsAgent() throws Exception {
    File domain = new File(tmp.getRoot(), "glassfish/domains/domain1");
    File domainXml = new File(domain, "config/domain.xml");
    domainXml.getParentFile().mkdirs();
    Files.write(domainXml.toPath(), ("<domain>\n  <configs>\n"
        + "    <config name=\"default-config\">\n      <java-config>\n        <jvm-options>-Xmx128m</jvm-options>\n      </java-config>\n    </config>\n"
        + "    <config name=\"server-config\">\n      <java-config>\n        <jvm-options>-Xmx512m</jvm-options>\n      </java-config>\n    </config>\n"
        + "  </configs>\n</domain>\n").getBytes(StandardCharsets.UTF_8));

    EclipseRuntime.get().call("LauncherProvidersDriver", "glassFish", domain);

    String xml = new String(Files.readAllBytes(domainXml.toPath()), StandardCharsets.UTF_8);
    // The text from the server-config name on. The agent's options must land in this config, and
    // its own -Xmx512m must stay.
    String serverConfig = xml.substring(xml.indexOf("server-config"));
    assertTrue(xml, serverConfig.contains("<jvm-options>-Xmx512m</jvm-options>"));
    assertTrue(xml, serverConfig.matches("(?s).*<jvm-options>-javaagent:[^<]*xrebel\\.jar</jvm-options>.*"));
    assertTrue(xml, serverConfig.contains("<jvm-options>-Dxrebel.ide.name=Eclipse</jvm-options>"));
    assertFalse("default-config stays as it is: " + xml, xml.substring(0, xml.indexOf("server-config")).contains("javaagent"));
  }

  @Test
  public void libertyJvmOptionsGetsAgent() throws Exception {
    File wlp = tmp.newFolder("wlp");
    File jvmOptions = new File(wlp, "usr/servers/defaultServer/jvm.options");
    jvmOptions.getParentFile().mkdirs();
    String own = "# shop server options\n-Xmx2g\n\n# debugging\n-Dshop.debug=true\n";
    Files.write(jvmOptions.toPath(), own.getBytes(StandardCharsets.UTF_8));

    String on = (String) EclipseRuntime.get().call("LauncherProvidersDriver", "liberty", wlp, "defaultServer");

    // The user's comment lines, the blank line and the options are kept as they are, and the
    // agent's lines come after them.
    assertTrue(on, on.startsWith(own + "-javaagent:"));
    assertTrue(on, on.contains("\n-Dxrebel.ide.name=Eclipse\n"));
    // The driver switched the agent off again, so the file must be back to its original text, byte
    // for byte.
    assertEquals(own, new String(Files.readAllBytes(jvmOptions.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void webLogicLaunchGetsAgentInJavaOptions() throws Exception {
    String javaOptions = (String) EclipseRuntime.get().call("LauncherProvidersDriver", "webLogic", tmp.newFolder("weblogic"));

    // WebLogic gets the unquoted form of the variable in JAVA_OPTIONS, not the expanded arguments.
    assertEquals("${xrebel_args.unquoted}", javaOptions);
  }

  @Test
  public void geronimoDelegateGetsAgentInVmArguments() throws Exception {
    String vmArgs = (String) EclipseRuntime.get().call("LauncherProvidersDriver", "geronimo");

    // The agent's arguments follow the delegate's own -Xmx256m, after a single space, and more
    // arguments may follow them.
    assertTrue(vmArgs, vmArgs.matches("-Xmx256m -javaagent:\\S*xrebel\\.jar -Dxrebel\\.ide\\.name=Eclipse .*"));
  }
}
