package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

/**
 * A module's rebel.xml: which directories are the class path and which the web resources.
 */
public class RebelXmlSource extends ConfigurationSource {

  public RebelXmlSource(File file) {
    super(file);
  }

  /**
   * Lets rebel.xml come from text kept elsewhere instead of a file.
   */
  public RebelXmlSource(String content) {
    super(content);
  }
}
