package com.talnolio.xrebel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In an Equinox runtime, the WebSphere provider (004, a RebelServerProvider extension) finds the profile (through
 * the profile registry), the cell and the node of a WebSphere server, and switches the agent on and off in the JVM
 * arguments of its server.xml.
 */
public class WebSphereProviderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates any missing parent folders first, so the nested WebSphere tree can be written file by
   * file.
   */
  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The raw text of the first genericJvmArguments attribute, up to the next double quote.
   */
  private static String genericJvmArguments(File serverXml) throws Exception {
    String xml = new String(Files.readAllBytes(serverXml.toPath()), StandardCharsets.UTF_8);
    int start = xml.indexOf("genericJvmArguments=\"") + "genericJvmArguments=\"".length();
    return xml.substring(start, xml.indexOf('"', start));
  }

  @Test
  public void serverXmlOfProfileCellAndNodeGetsAgentArguments() throws Exception {
    File install = tmp.newFolder("WebSphere");
    // The profile lies outside the install folder, so the provider must find it through the path
    // in profileRegistry.xml.
    File profile = new File(tmp.getRoot(), "profiles-elsewhere/AppSrv01");
    write(new File(install, "properties/profileRegistry.xml"),
        "<profiles><profile name=\"AppSrv01\" path=\"" + profile.getAbsolutePath() + "\"/></profiles>");
    // a cell folder without cell.xml is no cell
    new File(profile, "config/cells/Backup/nodes").mkdirs();
    // Only Cell01 has a cell.xml, so the node and server must be looked for under Cell01.
    write(new File(profile, "config/cells/Cell01/cell.xml"), "<cell/>");
    write(new File(profile, "config/cells/Cell01/nodes/Node01/node.xml"), "<node/>");
    File serverXml = new File(profile, "config/cells/Cell01/nodes/Node01/servers/server1/server.xml");
    write(serverXml, "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\">"
        + "<processDefinitions><jvmEntries genericJvmArguments=\"-Xquickstart\"/></processDefinitions></process:Server>");

    // The returned launch configuration is passed back to setEnabled to switch the agent off.
    String launchConfig = (String) EclipseRuntime.get().call("WebSphereProviderDriver", "webSphere", install, "AppSrv01", "server1");

    String on = genericJvmArguments(serverXml);
    assertTrue(on, on.startsWith("-Xquickstart -javaagent:"));
    assertTrue(on, on.contains("xrebel.jar -Dxrebel.ide.name=Eclipse"));

    EclipseRuntime.get().call("WebSphereProviderDriver", "setEnabled", launchConfig, Boolean.FALSE);

    // Switched off, exactly the original argument is left, with no trailing space.
    assertEquals("-Xquickstart", genericJvmArguments(serverXml));
  }
}
