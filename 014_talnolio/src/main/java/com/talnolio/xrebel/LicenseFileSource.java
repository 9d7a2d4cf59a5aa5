/*
 * Activates a license from a pasted key. The text is decoded to bytes and deserialized into a user
 * license tied to xrebel.lic in the configured license directory. That license is loaded with the
 * optional trial source and held by a dedicated source, to which the later calls delegate. The
 * constructor completes only for an ACTIVE license, whose key bytes it writes to the license's
 * file; every other status ends in an exception.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.licensing.LicenseTrialSource;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.reporting.EventReporter;
import com.talnolio.xrebel.sdk.UserLicense;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.File;
import java.io.IOException;

public class LicenseFileSource implements LicenseSource {
  private final DedicatedLicenseSource dedicatedSource;

  public LicenseFileSource(Maybe<LicenseTrialSource> trialSource, String payload, LicensingConfig config,
                           final EventReporter reporter) throws LicenseException {
    UserLicense userLicense = new LicenseReader().readLicense(decodeLicenseBytes(payload), licenseFileFor(config.getLicenseDir()));
    this.dedicatedSource = new DedicatedLicenseSource(reporter, config.getPreferences(), LicenseLoader.loadLicense(userLicense, trialSource));
    License ourLicense = this.dedicatedSource.getLicense();

    // Unlicensed, not-yet-active and expired licenses each map to their own error code, and an
    // expired trial is told apart from other expired licenses.
    switch (ourLicense.getStatus()) {
      case UNLICENSED:
        throw new LicenseException(LicenseException.ErrorCode.INVALID_KEY_STRING);
      case NOT_YET_ACTIVE:
        throw new LicenseException(LicenseException.ErrorCode.LICENSE_NOT_YET_ACTIVE);
      case EXPIRED:
        throw new LicenseException(
                ourLicense.getType() == LicenseType.TRIAL
                        ? LicenseException.ErrorCode.TRIAL_EXPIRED
                        : LicenseException.ErrorCode.LICENSE_EXPIRED);
      case ACTIVE:
        // The payload is decoded again here, giving the same bytes that were parsed above; the
        // target is whatever file the loaded license reports.
        writeLicenseFile(decodeLicenseBytes(payload), ourLicense.getLicenseFile());
        break;
      default:
        throw new XRebelFatalException("Unexpected license status: " + ourLicense.getStatus());
    }
  }

  private File licenseFileFor(File licenseDir) {
    return new File(licenseDir, "xrebel.lic");
  }

  @Override
  public synchronized License getLicense() {
    return dedicatedSource.getLicense();
  }

  @Override
  public LicenseMode getMode() {
    return LicenseMode.DEDICATED;
  }

  @Override
  public void dispose() {
    dedicatedSource.dispose();
  }

  /**
   * A write failure surfaces as LICENSE_FILE_WRITE with the IOException as cause, which aborts
   * construction.
   */
  private void writeLicenseFile(byte[] contents, File licenseFile) throws LicenseException {
    try {
      FileUtils.writeByteArrayToFile(licenseFile, contents);
    } catch (IOException e) {
      throw new LicenseException(LicenseException.ErrorCode.LICENSE_FILE_WRITE, e);
    }
  }

  /**
   * Whitespace is stripped first, so a key wrapped over several lines or pasted with spaces still
   * decodes; the text then passes through LicenseKeyText.normalize before Base64 decoding.
   */
  private static byte[] decodeLicenseBytes(String text) {
    return Base64.decodeBase64(LicenseKeyText.normalize(StringUtils.deleteWhitespace(text)));
  }
}
