/*
 * Turns raw license bytes into a UserLicense by Java deserialization through
 * LicenseObjectInputStream, recording the file the license is associated with. Read failures are
 * logged and reported as a null result. The exception is a class error whose message mentions
 * ManagedLicense, which escapes as LicenseSuiteException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.LicenseSuiteException;
import com.talnolio.xrebel.sdk.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class LicenseReader {

  private static final Logger log = LoggerFactory.getLogger("Licensing");

  public LicenseReader() {
  }

  public UserLicense readLicense(byte[] bytes, final File licenseFile) {
    try {
      UserLicense result = parseLicense(bytes, licenseFile);
      return result;
    } catch (StreamCorruptedException e) {
      log.warn("Could not read license. Doesn't seem to be license file. {}", e.toString());
    } catch (ClassNotFoundException e) {
      handleReadError(e);
    } catch (ClassCastException e) {
      handleReadError(e);
    } catch (Throwable e) {
      log.error("Could not read license from byte array", e);
    }

    return null;
  }

  private void handleReadError(Exception e) {
    log.warn("Could not read license. Wrong license type? {}", e.toString());

    // Because it is thrown inside a catch block, this exception is not caught by the sibling
    // Throwable handler and reaches the caller of readLicense.
    if (e.getMessage().contains("ManagedLicense")) {
      throw new LicenseSuiteException();
    }
  }

  private UserLicense parseLicense(byte[] bytes, File licenseFile) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    try {
      ois = new LicenseObjectInputStream(new ByteArrayInputStream(bytes));
      UserLicense result = (UserLicense) ois.readObject();
      result.setLoadedFromFile(licenseFile);
      return result;
    } finally {
      // The stream is closed whether or not readObject succeeds, and errors from closing are
      // swallowed.
      IOUtils.closeQuietly(ois);
    }
  }
}
