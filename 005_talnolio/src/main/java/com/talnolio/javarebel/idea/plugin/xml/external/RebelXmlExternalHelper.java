/*
 * Runs the build-tool rebel.xml generation for a single IDE module. It wraps the outcome in a
 * RebelXmlGenerationResult, which is always tagged as Maven in either branch.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;
import com.talnolio.jrebel.idea.plugin.maven.MavenUtils;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public abstract class RebelXmlExternalHelper {
  private final static Log log = Log.getInstance(RebelXmlExternalHelper.class);

  public static RebelXmlGenerationResult generateBuildToolRebelXml(com.intellij.openapi.module.Module module) {
    log.debug("generateBuildToolRebelXml for module {}", module);
    ExternalGenerationResult result = MavenUtils.generateRebelXml(module);
    // On a non-OK code the content and path are left null and only the code survives. Callers must
    // check the code before reading the content or path.
    if (!result.getCode().isOk()) {
      log.debug("Result not OK {}", result);
      return new RebelXmlGenerationResult(null, null, result.getCode(), BuildTool.MAVEN);
    }
    log.debug("Generated rebel.xml with result {}\n{}", result.getCode(), result.getRebelXmlContent());
    return new RebelXmlGenerationResult(
     result.getRebelXmlContent(),
     result.getRebelXmlPath(),
     result.getCode(),
     BuildTool.MAVEN);
  }
}
