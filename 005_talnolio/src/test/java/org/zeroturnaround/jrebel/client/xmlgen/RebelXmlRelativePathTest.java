package org.zeroturnaround.jrebel.client.xmlgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.jrebel.configuration.ProjectIdsExtractor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

/**
 * A rebel.xml made with relative paths names its directories through the module's
 * rebel.projectpath variable, which the IDE reads back to map the module to its root at launch;
 * paths outside the project stay absolute.
 */
public class RebelXmlRelativePathTest {

  /**
   * toAbsolutePath keeps these paths absolute on every platform, for example by adding the current
   * drive on Windows.
   */
  private final Path project = Paths.get("/work/project").toAbsolutePath();
  private final Path module = project.resolve("core");

  @Test
  public void relativeRebelXmlIsReadBackAsTheModulesProjectPath() {
    RebelXml xml = new RebelXml(RebelXml.Product.INTELLIJ);
    xml.setModuleID("core");
    xml.addToClassPath(new RebelXml.Dir(CommonRebelXmlUtils.getPortablePath(module.resolve("target/classes").toString(), module, project, "core")));
    xml.addToWeb("/", new RebelXml.Dir(CommonRebelXmlUtils.getPortablePath(module.resolve("src/main/webapp").toString(), module, project, "core")));
    String text = xml.build();

    // For example, /work/project/core/target/classes becomes
    // ${rebel.projectpath.core}/target/classes.
    assertTrue(text, text.contains("<dir name=\"${rebel.projectpath.core}/target/classes\">"));
    // The module id is read back from the variable name alone.
    assertEquals(Collections.singleton("core"), new ProjectIdsExtractor(text).getProjectIds());
  }

  @Test
  public void pathOutsideTheProjectStaysAbsolute() {
    String outside = Paths.get("/opt/shared/classes").toAbsolutePath().toString();
    assertEquals(outside, CommonRebelXmlUtils.getPortablePath(outside, module, project, "core"));
  }

  @Test
  public void pathInAnotherModuleIsRelativeToThisModule() {
    String other = project.resolve("api/target/classes").toString();
    // Inside the project but outside the module: the path climbs out of the module with "..".
    assertEquals("${rebel.projectpath.core}/../api/target/classes", CommonRebelXmlUtils.getPortablePath(other, module, project, "core"));
  }
}
