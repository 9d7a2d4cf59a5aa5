/*
 * Unchecked exception whose message explains why switching a module to build-tool rebel.xml
 * generation failed. The message is derived from a generation result's code and build tool.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import org.apache.commons.lang3.StringUtils;

public class ExternalXmlGenerationFailure extends RuntimeException {

  private ExternalXmlGenerationFailure(String message) {
    super(message);
  }

  public static ExternalXmlGenerationFailure create(RebelXmlGenerationResult result) {
    return new ExternalXmlGenerationFailure(getErrorMessage(result));
  }

  private static String getErrorMessage(RebelXmlGenerationResult result) {
    String prefix = "Cannot switch to external rebel.xml generation. ";
    // UNSUPPORTED names no tool. MISSING_PLUGIN and every other code include the tool name, for
    // example a tool whose name capitalizes to "Maven" under MISSING_PLUGIN.
    switch (result.result) {
      case UNSUPPORTED:
        return prefix + "Project build tool not supported.";
      case MISSING_PLUGIN:
        String text = "JRebel %s plugin not found for the project.";
        return prefix + String.format(text, toolName(result));
      default:
        text = "JRebel %s plugin failed to generate rebel.xml.";
        return prefix + String.format(text, toolName(result));
    }
  }

  /**
   * capitalize uppercases only the first character of the tool's name.
   */
  private static String toolName(RebelXmlGenerationResult result) {
    return StringUtils.capitalize(result.buildTool.getName());
  }
}
