/*
 * Looks for a license file named xrebel.lic in both the work directory and the data directory,
 * loading each once at construction. activateLicense copies the data-directory file into the work
 * directory when only that one is active. Both License objects are fixed at construction, so
 * activateLicense judges them by the state read then, not by the files at call time.
 * licenseMissing likewise records whether the work-directory file existed before any copy, and it
 * is not updated afterwards.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;

import java.io.File;
import java.io.IOException;

/**
 * Class for activating xrebel license from a shared license file.
 */
@Singleton
public class AutoActivation {

  private static final Logger log = LoggerFactory.getLogger("Auto-Activation");

  private final File licenseFile;
  private final License localLicense;

  public final License sharedLicense;

  public final boolean licenseMissing;

  @Inject
  public AutoActivation(LicenseSettings settings, FileLicenseLoader licenseLoader) {
    this.licenseFile = new File(settings.getWorkDir(), "xrebel.lic");
    this.localLicense = licenseLoader.load(licenseFile);
    File activationFolder = settings.getDataDir();
    this.sharedLicense = licenseLoader.load(new File(activationFolder, "xrebel.lic"));
    licenseMissing = !licenseFile.isFile();
  }

  /**
   * Copy the shared xrebel license file to the work directory if no valid license file exists there already.
   */
  public void activateLicense() {
    // Because of short-circuiting, the shared license is checked, and logged as valid, only when
    // the local one is null or inactive.
    if (!hasValidLicense(localLicense) && hasValidLicense(sharedLicense)) {
      copyLicenseFile(sharedLicense);
    }
  }

  private boolean hasValidLicense(License license) {
    if (license != null && license.isActive()) {
      log.debug("Valid license exists in " + license.getLicenseFile());
      return true;
    }
    return false;
  }

  private void copyLicenseFile(License licenseFileToCopy) {
    // An IOException is logged as a warning and not rethrown, so the caller carries on without a
    // local copy.
    try {
      FileUtils.copyFile(licenseFileToCopy.getLicenseFile(), licenseFile);
      log.info("License file copied from: {} to: {}", licenseFileToCopy.getLicenseFile(), licenseFile);
    } catch (IOException e) {
      log.warn("Failed to copy license file from: {} to: {}", licenseFileToCopy.getLicenseFile(), licenseFile, e);
    }
  }
}
