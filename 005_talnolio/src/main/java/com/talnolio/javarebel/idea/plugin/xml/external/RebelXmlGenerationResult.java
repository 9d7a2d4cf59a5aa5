/*
 * Immutable holder for one build-tool rebel.xml generation attempt: the generated content and
 * path, the result code, and the build tool used. Content and path are null when the code is not
 * OK.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;

import java.nio.file.Path;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class RebelXmlGenerationResult {
  public final String rebelXmlContent;
  public final Path rebelXmlPath;
  public final ExternalGenerationResult.Code result;
  public final BuildTool buildTool;

  public RebelXmlGenerationResult(String rebelXmlContent, Path rebelXmlPath, ExternalGenerationResult.Code result,
   BuildTool buildTool) {
    this.rebelXmlContent = rebelXmlContent;
    this.rebelXmlPath = rebelXmlPath;
    this.result = result;
    this.buildTool = buildTool;
  }

}
