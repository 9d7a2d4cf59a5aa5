/*
 * Loads a serialized UserLicense from the first of several candidate files that exists and
 * deserializes, logging each attempt. load also converts that result into a License through
 * LicenseLoader, passing the injected trial source. readLicenseFile wraps read errors in
 * IllegalArgumentException, and loadSafely swallows them, so a bad file just moves the search on
 * to the next candidate.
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
import java.io.ObjectInputStream;

@Singleton
public class FileLicenseLoader {
  private static final Logger LOG = LoggerFactory.getLogger("Licensing");
  private final LicenseTrialSource licenseStore;

  @Inject
  public FileLicenseLoader(LicenseTrialSource licenseStore) {
    this.licenseStore = licenseStore;
  }

  public License load(File f) {
    UserLicense userLicense = findLicense(f);
    return LicenseLoader.loadLicense(userLicense, Maybe.some(licenseStore));
  }

  /**
   * Null entries and missing files are skipped; returns null when no file yields a license,
   * including for an empty array.
   */
  public UserLicense findLicense(File... files) {
    for (File f : files) {
      UserLicense l = tryLoad(f);
      if (l != null) {
        return l;
      }
    }
    return null;
  }

  private UserLicense tryLoad(File licenseFile) {
    if (licenseFile != null) {
      LOG.info("Attempting to load license file from: " + licenseFile.getAbsolutePath());
      // A file that does not exist returns null without being opened.
      return licenseFile.exists() ? this.loadSafely(licenseFile) : null;
    }
    return null;
  }

  private UserLicense loadSafely(File file) {
    try {
      return this.readLicenseFile(file);
    } catch (Throwable t) {
      LOG.warn("Reading license file from {} failed", file, t);
      return null;
    }
  }

  private UserLicense readLicenseFile(File file) throws IllegalArgumentException {
    ObjectInputStream result = null;
    try {
      result = new LicenseObjectInputStream(new FileInputStream(file));
      UserLicense license = (UserLicense) result.readObject();
      // The source file is recorded only after the object has been read and cast.
      license.setLoadedFromFile(file);
      LOG.info("Found a license file: " + file.getAbsolutePath());
      return license;
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not read license from" + file.getAbsolutePath(), e);
    } finally {
      IOUtils.closeQuietly(result);
    }
  }

}
