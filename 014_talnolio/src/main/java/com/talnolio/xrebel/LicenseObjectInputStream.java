package com.talnolio.xrebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a serialized license (a UserLicense) from a license file or license bytes.
 */
public class LicenseObjectInputStream extends ObjectInputStream {

  public LicenseObjectInputStream(InputStream in) throws IOException {
    // Reads the stream header here, so empty or non-serialized input fails at construction.
    super(in);
  }
}
