package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RuntimeSettings;
import com.talnolio.xrebel.licensing.EvaluationLicense;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.File;
import java.io.IOException;

/**
 * Copies the license file from the data directory to the metadata directory (see {@link RuntimeSettings})
 * when the metadata directory holds no active {@link License}. An expired license in the metadata directory
 * is deleted first; a file that exists there otherwise is left untouched. The data directory is only read.
 */
public class AutoActivation {

  private static final Logger LOG = LoggerFactory.getLogger("Auto-Activation");

  private final File activeFile; // can only read from here
  private final File targetFile; // can write to here
  public final boolean needsSave;
  public final License activeLicense;
  private final License existingLicense;

  public AutoActivation(RuntimeSettings settings, EvaluationLicense eval) {
    activeFile = new File(settings.getDataDir(), "xrebel.lic");
    targetFile = new File(settings.getMetadataDir(), "xrebel.lic");
    // Recorded at construction, before activate() may create or delete the file.
    needsSave = !targetFile.isFile();

    // The target license is read with the evaluation fallback; the data-directory license is read
    // without it.
    existingLicense = loadLicense(Maybe.some(eval), targetFile);
    activeLicense = loadLicense(Maybe.none(), activeFile);
  }

  public void activate() {
    if (existingLicense != null && existingLicense.isActive()) {
      return; // no need to do anything at all, license is fine
    }

    // the data directory holds an active license
    if (activeLicense != null && activeLicense.isActive()) {
      // Deleting the expired file first lets the exists check below allow the copy.
      deleteExpired();
      // A target that is not active but not expired (for example not yet active) still exists, so
      // it is kept.
      if (!targetFile.exists()) {
        saveLicense();
      } else {
        LOG.debug("Valid license already exists in " + targetFile);
        // the existing file is left as it is
      }
    }
  }

  private void deleteExpired() {
    if (existingLicense != null && existingLicense.isExpired()) {
      if (targetFile.delete()) {
        LOG.info("Deleted expired license file: " + targetFile + ", to be overwritten by: " + activeFile);
      }
    }
  }

  private void saveLicense() {
    try {
      FileUtils.copy(activeFile, targetFile);
      LOG.info("Saved license file to: " + targetFile);
    } catch (IOException e) {
      LOG.error("Failed to save license file to: " + targetFile, e);
    }
  }

  private static License loadLicense(Maybe<EvaluationLicense> eval, File file) {
    return new LicenseLoader(eval, file).load();
  }

}
