package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

/**
 * A module's rebel-remote.xml: the id the module has on the remote server.
 */
public class RebelRemoteXmlSource extends ConfigurationSource {

  /**
   * Read only from a file; there is no constructor for saved content.
   */
  public RebelRemoteXmlSource(File file) {
    super(file);
  }
}
