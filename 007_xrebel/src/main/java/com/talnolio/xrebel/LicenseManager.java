/*
 * Finds, verifies and holds a single user license, chosen when the manager is built and kept for
 * its lifetime. Each constructor sets the license sources and trial periods. loadLicense then asks
 * the sources in order for a UserLicense, checks its signature and maps its LicenseInfo to a
 * License. For an active, unlimited, dedicated license a LicenseMulticaster is also created. Its
 * change callback calls reload, which marks the manager inactive, so getLicense returns an empty
 * License.create() from then on. The key string constructor also checks the status and saves the
 * key bytes when the license is active.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelEnvironment;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.License.LicenseStatus;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.licensing.LicenseActivationException;
import com.talnolio.xrebel.licensing.LicenseException.ErrorCode;
import com.talnolio.xrebel.licensing.LicenseValidator;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.UserLicense;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.logging.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.util.Maybe;
import com.talnolio.xrebel.sdk.util.Strings;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

public class LicenseManager implements LicenseSource {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");
  private static final ConsoleLogger console = ConsoleLogger.getInstance();

  private final LicenseValidator licenseRegistry;
  private final Maybe<EvaluationPeriod> trialPeriods;
  private final UserLicenseSource[] licenseSources;
  private final LicenseMulticaster activator;
  private final License license;

  /**
   * Written by reload without the lock and read by getLicense under it, so volatile makes the
   * write visible. It only ever goes from true to false.
   */
  private volatile boolean active = true;

  /**
   * Order matters: licenseSources, trialPeriods and licenseRegistry must be set before loadLicense
   * uses them. The activator is created last because createActivator reads license.
   */
  private LicenseManager(Maybe<EvaluationPeriod> trialPeriods, Reporting reporting, PreferencesBridge prefs, UserLicenseSource... licenseSources) {
    this.trialPeriods = trialPeriods;
    this.licenseSources = licenseSources;
    this.licenseRegistry = new LicenseValidator();
    this.license = loadLicense();
    this.activator = createActivator(prefs, reporting);
  }

  /**
   * Returns null, so nothing multicasts, unless the license loaded, is active, is DEDICATED and
   * has an unlimited registration.
   */
  private LicenseMulticaster createActivator(PreferencesBridge prefs, final Reporting reporting) {
    if (license == null || !license.isActive() || license.getLicenseType() != LicenseType.DEDICATED
        || !license.getRegistration().isUnlimited()) {
      return null;
    }

    byte[] installationGuid = prefs.getBytes("jr_installation_guid");
    // The listener reloads this manager and queues a Multicast event for reporting.
    return new LicenseMulticaster(installationGuid, license, new ReloadListener() {
      @Override
      public void onChange() {
        LicenseManager.this.reload();
        reporting.enqueue(new MixpanelEvent("Multicast"));
      }
    });
  }

  public LicenseManager(Maybe<EvaluationPeriod> trialPeriods, RebelEnvironment env, Reporting reporting) {
    // Sources are tried in this order and the first that yields a license wins: the path given by
    // env.getIdeName(), then xrebel.lic in the log dir, then xrebel.lic in the data dir.
    this(trialPeriods, reporting, env.getPreferences(),
        new UserLicenseSource.FileLicenseSource(env.getIdeName()),
        new UserLicenseSource.FileLicenseSource(env.getLogDir(), "xrebel.lic"),
        new UserLicenseSource.FileLicenseSource(env.getDataDir(), "xrebel.lic"));
  }

  public LicenseManager(Maybe<EvaluationPeriod> trialPeriods, String keyString, RebelEnvironment env, Reporting reporting)
      throws LicenseActivationException {
    this(trialPeriods, reporting, env.getPreferences(),
        new UserLicenseSource.ByteArrayLicenseSource(decodeKey(keyString), defaultLicenseFile(env.getCacheDir())));

    // A null license means the decoded bytes gave no license, or failed the signature or parsing
    // steps in loadLicense.
    if (this.license == null) {
      throw new LicenseActivationException(ErrorCode.INVALID_KEY_STRING);
    }

    switch (this.license.getStatus()) {
      case ACTIVE:
        // Only an active license is written, as the decoded key bytes, to xrebel.lic in the cache
        // dir; a write failure surfaces as LICENSE_FILE_WRITE.
        writeLicenseFile(decodeKey(keyString), defaultLicenseFile(env.getCacheDir()));
        return;
      case EXPIRED:
        // An expired trial and an expired non-trial license get different error codes.
        throw new LicenseActivationException((this.license.getLicenseType() == LicenseType.TRIAL) ?
            ErrorCode.TRIAL_EXPIRED : ErrorCode.LICENSE_EXPIRED);
      case NOT_YET_ACTIVE:
        throw new LicenseActivationException(ErrorCode.LICENSE_NOT_YET_ACTIVE);
    }

    // Reached for any status the switch does not handle.
    throw new XRebelFatalException("Unexpected license status: " + this.license.getStatus());
  }

  private static File defaultLicenseFile(File dir) {
    return new File(dir, "xrebel.lic");
  }

  /**
   * License extracted from the given file.
   */
  public LicenseManager(Maybe<EvaluationPeriod> trialPeriods, File licenseFile) {
    this.licenseRegistry = new LicenseValidator();
    this.trialPeriods = trialPeriods;
    this.licenseSources = new UserLicenseSource[]{new UserLicenseSource.FileLicenseSource(licenseFile.getAbsolutePath())};
    this.license = loadLicense();
    // This constructor never creates a multicaster, whatever the license type.
    this.activator = null;
  }

  @Override
  public LicenseType2 getType() {
    // Always DEDICATED, whichever constructor built the manager.
    return LicenseType2.DEDICATED;
  }

  @Override
  public synchronized License getLicense() {
    // While active, each call also triggers a reload on the activator, if one exists. After
    // reload, or when no license loaded, a fresh empty License is returned.
    if (this.license != null && active) {
      if (this.activator != null) {
        this.activator.triggerReload();
      }
      return this.license;
    } else {
      return License.create();
    }
  }

  @Override
  public void reload() {
    this.active = false;
    if (this.activator != null) {
      this.activator.stop();
    }
  }

  /**
   * Returns null when no source yields a license, when the signature check fails (also shown on
   * the console), or when mapping or validation throws. Exceptions from the sources are not caught
   * here, since findUserLicense runs before the try.
   */
  public final License loadLicense() {
    UserLicense userLic = findUserLicense();
    if (userLic == null) {
      return null;
    }

    try {
      logger.info("License information: " + userLic.getData());
      if (!LicenseVerifier.verifySignature(userLic)) {
        console.showError("License has invalid signature!");
        return null;
      }

      License license = toLicense(userLic);
      licenseRegistry.isValid(license);
      return license;
    } catch (Exception e) {
      logger.error("Exception when checking the license file", e);
      return null;
    }
  }

  private UserLicense findUserLicense() {
    for (UserLicenseSource source : this.licenseSources) {
      UserLicense license = source.getLicense();
      if (license != null) {
        return license;
      }
    }

    return null;
  }

  /**
   * Status always starts as ACTIVE, and the license id is taken from the info's getVersion.
   */
  private License toLicense(UserLicense userLic) throws IOException, ClassNotFoundException {
    License license = new License();
    license.setStatus(LicenseStatus.ACTIVE);
    LicenseInfo licenseInfo = LicenseInfo.of(userLic.getData());
    license.setLicenseId(licenseInfo.getVersion());
    license.setName(licenseInfo.getName());
    license.setOrganization(licenseInfo.getOrganization());
    license.setComment(licenseInfo.getComment());
    license.setEmail(licenseInfo.getEmail());
    license.setUid(licenseInfo.getUid());
    license.setLicenseType(licenseInfo.getLicenseType());
    license.setRegistration(licenseInfo.getSeats());
    license.setOrderId(licenseInfo.getOrderId());
    if (licenseInfo.getZeroId() != null) {
      license.setZeroIds(Arrays.asList(licenseInfo.getZeroId()));
    }
    license.setUid(licenseInfo.getUid());

    // validDays of -1 means fixed dates from the license data. Any other value makes it a TRIAL
    // whose dates come from trialPeriods.getPeriod with that value; if no evaluation periods were
    // supplied, the dates stay unset.
    if (licenseInfo.getValidDays() == -1) {
      license.setValidFrom(licenseInfo.getValidFrom());
      license.setValidUntil(licenseInfo.getValidUntil());
    } else {
      license.setLicenseType(LicenseType.TRIAL);
      if (this.trialPeriods.isDefined()) {
        Pair<Calendar, Calendar> trialPeriod = this.trialPeriods.get().getPeriod(licenseInfo.getValidDays());
        license.setValidFrom(trialPeriod.left);
        license.setValidUntil(trialPeriod.right);
      }
    }

    license.setLicenseFile(userLic.getLoadedFromFile());

    return license;
  }

  private void writeLicenseFile(byte[] licenseBytes, File location) throws LicenseActivationException {
    try {
      FileUtils.writeBytes(location, licenseBytes);
    } catch (IOException e) {
      throw new LicenseActivationException(ErrorCode.LICENSE_FILE_WRITE, e);
    }
  }

  private static byte[] decodeKey(String keyString) {
    // Normalizes the key text with StringUtils.normalize, converts it to bytes and Base64-decodes
    // the result.
    return Base64.decodeBase64(Strings.toBytes(StringUtils.normalize(keyString)));
  }
}
