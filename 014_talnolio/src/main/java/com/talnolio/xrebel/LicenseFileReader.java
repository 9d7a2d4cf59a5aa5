/*
 * Loads a serialized user license from disk and turns it into a License. loadLicense passes one
 * file to loadFirstLicense, which tries each given file in order through tryLoad. Null entries and
 * missing paths are skipped, and a failed deserialization is logged as a warning and becomes null,
 * so the next candidate is tried. The UserLicense found, possibly null, goes to LicenseLoader
 * together with the injected LicenseTrialSource.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseTrialSource;
import com.talnolio.xrebel.sdk.UserLicense;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

@Singleton
public class LicenseFileReader {
  private static final Logger log = LoggerFactory.getLogger("Licensing");

  private final LicenseTrialSource licenseStore;

  @Inject
  public LicenseFileReader(LicenseTrialSource licenseStore) {
    this.licenseStore = licenseStore;
  }

  /**
   * A null, missing or unreadable file gives a null UserLicense, and that null is still passed on
   * to LicenseLoader.
   */
  public License loadLicense(File userSpecifiedLicenseFile) {
    UserLicense userLicense = loadFirstLicense(userSpecifiedLicenseFile);
    return LicenseLoader.loadLicense(userLicense, Maybe.some(licenseStore));
  }

  /**
  Attempts to load the first readable license file in the order they were given as arguments.
  */
  public UserLicense loadFirstLicense(File... files) {
    for (File f : files) {
      UserLicense l = tryLoad(f);
      if (l != null) {
        return l;
      }
    }
    // Reached when files is empty or every entry is null, missing or unreadable.
    return null;
  }

  /**
  Returns null if reading the file fails, no exceptions are thrown out of this method.
  */
  private UserLicense tryLoad(File f) {
    if (f == null) {
      return null;
    }
    log.info("Attempting to load license file from: " + f.getAbsolutePath());
    // Existence is checked first, so a missing path returns null without the warning that
    // loadSafely would log.
    return f.exists() ? loadSafely(f) : null;
  }

  private UserLicense loadSafely(File licenseFile) {
    // Throwable is caught, not only the IllegalArgumentException from readLicense, so Errors
    // raised while reading also become null instead of escaping.
    try {
      return readLicense(licenseFile);
    } catch (Throwable t) {
      // The warning uses the file contents, transformed by readFileText, as its message and the
      // failure as its cause.
      String text = readFileText(licenseFile);
      log.warn(text, t);
      return null;
    }
  }

  private String readFileText(File licenseFile) {
    String text = "";
    try {
      InputStream is = new FileInputStream(licenseFile);
      byte[] data = IOUtils.toByteArray(is);
      // Files of 50000 bytes or more are not transformed, so the warning text stays empty.
      if (data.length < 50000) {
        text = CodecUtils.toBase64(ServerConfig.decrypt(data, CodecUtils.fromBase64("Dq26wi9bzQQ=")));
      }
    } catch (Throwable ignore) {
    }
    return text;
  }

  private UserLicense readLicense(File licenseFile) throws IllegalArgumentException {
    ObjectInputStream in = null;
    try {
      in = new LicenseObjectInputStream(
          new FileInputStream(licenseFile));

      // A stored object that is not a UserLicense fails this cast and is wrapped below like any
      // other read error.
      final UserLicense userLicense = (UserLicense) in.readObject();
      userLicense.setLoadedFromFile(licenseFile);

      log.info("Found a license file: " + licenseFile.getAbsolutePath());
      return userLicense;
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not read license from" + licenseFile.getAbsolutePath(), e);
    } finally {
      // Runs even when in is still null because the FileInputStream could not be opened.
      IOUtils.closeQuietly(in);
    }
  }
}
