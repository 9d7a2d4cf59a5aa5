/*
 * Defines a single method that yields a UserLicense or null, with one implementation reading a
 * file and one reading bytes held in memory. LicenseManager tries sources in turn and takes the
 * first non-null result, so a source that fails returns null and lets the next one try.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.ManagedLicenseException;
import com.talnolio.xrebel.sdk.UserLicense;

import java.io.File;
import java.io.StreamCorruptedException;

public interface UserLicenseSource {

  UserLicense getLicense();

  public static class FileLicenseSource implements UserLicenseSource {

    private static final Logger logger = LoggerFactory.getLogger("Licensing");
    private final File file;

    public FileLicenseSource(String file) {
      // A null path leaves file null, so getLicense returns null without logging.
      this.file = file != null ? new File(file) : null;
    }

    public FileLicenseSource(File dir, String filename) {
      this.file = new File(dir, filename);
    }

    @Override
    public UserLicense getLicense() {
      if (this.file != null) {
        logger.info("Attempting to load license file from: " + this.file.getAbsolutePath());
        if (this.file.exists()) {
          return loadFile(this.file);
        }
      }
      return null;
    }

    /**
     * Any Throwable from loading is logged and turned into null.
     */
    private UserLicense loadFile(File file) {
      try {
        UserLicense license = UserLicense.loadInstance(file);
        logger.info("Found a license file: " + file.getAbsolutePath());
        return license;
      } catch (Throwable t) {
        logger.error("Could not read license from '" + file.getAbsolutePath() + "'", t);
      }
      return null;
    }

  }

  public static class ByteArrayLicenseSource implements UserLicenseSource {

    private static final Logger logger = LoggerFactory.getLogger("Licensing");
    private final byte[] data;
    private final File file;

    /**
     * The file is passed on to UserLicense.loadInstance together with the bytes.
     */
    public ByteArrayLicenseSource(byte[] data, File file) {
      this.data = data;
      this.file = file;
    }

    /**
     * Read failures return null after logging, except the ManagedLicenseException from
     * logLoadError, which escapes getLicense because it is thrown inside a catch block.
     */
    @Override
    public UserLicense getLicense() {
      try {
        return UserLicense.loadInstance(this.data, this.file);
      } catch (StreamCorruptedException e) {
        logger.error("Could not read license. Doesn't seem to be license file. {}", e.toString());
      } catch (ClassNotFoundException e) {
        logLoadError(e);
      } catch (ClassCastException e) {
        logLoadError(e);
      } catch (Throwable t) {
        logger.error("Could not read license from byte array", t);
      }

      return null;
    }

    /**
     * A message naming ManagedLicense turns the failure into a ManagedLicenseException instead of
     * a null result.
     */
    private void logLoadError(Exception e) {
      logger.error("Could not read license. Wrong license type? {}", e.toString());
      if (e.getMessage().contains("ManagedLicense")) {
        throw new ManagedLicenseException(e.getMessage());
      }
    }
  }

}
