package org.zeroturnaround.javarebel;

import org.zeroturnaround.jrebel.client.logger.Log;

/** A logger of the licensing code, named by the licensing area it logs. */
public class LicensingLogger extends Log {

  public LicensingLogger(String name) {
    // The name is handed to Log unchanged.
    super(name);
  }
}
