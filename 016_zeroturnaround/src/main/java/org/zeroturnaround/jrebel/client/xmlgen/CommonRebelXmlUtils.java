package org.zeroturnaround.jrebel.client.xmlgen;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers for generated rebel.xml files shared by the IDE plug-ins.
 */
public class CommonRebelXmlUtils {

  /**
   * A path of the project written relative to the module: ${rebel.projectpath.&lt;module&gt;} (which
   * the IDE sets to the module's root at launch) followed by the path from the module root. A path
   * outside the project stays absolute.
   */
  public static String getPortablePath(String outputPath, Path moduleRoot, Path projectRoot, String moduleName) {
    Path output = Paths.get(outputPath).toAbsolutePath().normalize();
    Path module = moduleRoot.toAbsolutePath().normalize();
    Path project = projectRoot.toAbsolutePath().normalize();
    // A path outside both roots is returned exactly as given, not normalized.
    if (!output.startsWith(project) && !output.startsWith(module)) {
      return outputPath;
    }
    // A path in the project but outside the module gets ".." steps: module /p/m and output
    // /p/lib/out give "${rebel.projectpath.m}/../lib/out". Backslashes become "/".
    String relative = module.relativize(output).toString().replace('\\', '/');
    String variable = "${rebel.projectpath." + moduleName + "}";
    // An output equal to the module root gives the variable alone.
    return relative.isEmpty() ? variable : variable + "/" + relative;
  }
}
