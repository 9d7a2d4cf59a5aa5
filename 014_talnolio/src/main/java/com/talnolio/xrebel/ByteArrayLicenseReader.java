/*
 * Turns a serialized license held in a byte array back into a UserLicense through
 * LicenseObjectInputStream and records the file it came from. Read failures are logged and give a
 * null result instead of an exception. The one exception that escapes is a class-loading or cast
 * failure whose message mentions ManagedLicense, which comes out as WrongLicenseTypeException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.WrongLicenseTypeException;
import com.talnolio.xrebel.sdk.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class ByteArrayLicenseReader  {
  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  /**
   * Callers must check for null, since every failure except the ManagedLicense case ends in the
   * return after the catch blocks.
   */
  public UserLicense read(byte[] bytes, File loadedFromFile) {
    try {
      return this.readLicense(bytes, loadedFromFile);
    } catch (StreamCorruptedException sce) {
      LOG.warn("Could not read license. Doesn't seem to be license file. {}", sce.toString());
    } catch (ClassNotFoundException cnfe) {
      this.warnWrongType(cnfe);
    } catch (ClassCastException cce) {
      this.warnWrongType(cce);
    } catch (Throwable t) {
      LOG.error("Could not read license from byte array", t);
    }

    return null;
  }

  private void warnWrongType(Exception e) {
    LOG.warn("Could not read license. Wrong license type? {}", e.toString());
    // This throw escapes read() because it is raised inside read's catch block, not inside its
    // try.
    if(e.getMessage().contains("ManagedLicense")) {
      throw new WrongLicenseTypeException();
    }
  }

  private UserLicense readLicense(byte[] data, File loadedFromFile) throws IOException, ClassNotFoundException {
    ObjectInputStream result = null;
    try {
      result = new LicenseObjectInputStream(new ByteArrayInputStream(data));
      UserLicense license = (UserLicense) result.readObject();
      license.setLoadedFromFile(loadedFromFile);
      return license;
    } finally {
      // Runs even when readObject or the cast fails; result is still null if building the stream
      // itself threw.
      IOUtils.closeQuietly(result);
    }
  }
}
