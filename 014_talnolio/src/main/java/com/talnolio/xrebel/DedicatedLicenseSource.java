/*
 * Supplies a dedicated license, either passed in directly or found by probing a fixed list of
 * candidate files. For a valid dedicated license with unlimited seats it also starts a
 * MulticastLicenseSync keyed by the installation id. While enabled, getLicense returns the loaded
 * license and asks the sync to reload. reload, which the sync's callback also calls, disables the
 * source and stops the sync. Nothing sets enabled back to true, so after that getLicense only
 * returns fresh empty licenses that carry the current usage.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseStore;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DedicatedLicenseSource implements LicenseSource {
  private final MulticastLicenseSync installationLicense;
  private final License license;
  /**
   * Volatile so that a reload made from another thread is seen by getLicense.
   */
  private volatile boolean enabled = true;

  /**
   * Applied only to the placeholder license that getLicense builds; a loaded license keeps its own
   * usage.
   */
  private License.Usage usage = License.Usage.NOT_USED;

  public DedicatedLicenseSource(final EventQueue eventQueue, PreferencesBridge preferences, final License license) {
    this.license = license;
    this.installationLicense = createInstallationLicense(preferences, eventQueue);
  }

  public DedicatedLicenseSource(LicenseStore licenseStore, final EventQueue eventQueue, LicenseSettings settings) {
    FileLicenseLoader fileLicenseLoader = new FileLicenseLoader(licenseStore);
    // Gets the first readable file in licenseFiles order, or null when none works.
    com.talnolio.xrebel.sdk.UserLicense userLicense = fileLicenseLoader.findLicense(licenseFiles(settings));
    this.license = ExpiryCalculator.toLicense(userLicense, Maybe.some(licenseStore));

    PreferencesBridge prefs = settings.getPreferences();
    this.installationLicense = createInstallationLicense(prefs, eventQueue);
  }

  // only valid dedicated licenses whose seats allow it are synced over multicast
  private MulticastLicenseSync createInstallationLicense(PreferencesBridge prefs, final EventQueue eventQueue) {
    // Each check reads the license field, so both constructors assign license before calling this
    // method.
    if (license == null || !license.isValid()) return null;
    if (license.getLicenseType() != LicenseType.DEDICATED) return null;
    if (!license.getSeats().isUnlimited()) return null;

    byte[] installationId = prefs.getBytes("jr_installation_guid");
    return new MulticastLicenseSync(installationId, license, new Action() {
      @Override
      public void execute() {
        // The callback disables this source and stops the sync before the event is sent.
        DedicatedLicenseSource.this.reload();
        eventQueue.send(new MixpanelEventFrontend(MixpanelEventType.TRACKSET, MixpanelEventName.MULTICAST, null, true));
      }
    });
  }


  /**
   * The order sets precedence: the docs URL path if set, then xrebel.lic in the work dir, then
   * xrebel.lic in the data dir, then the license key path; findLicense stops at the first one it
   * can read.
   */
  private File[] licenseFiles(LicenseSettings settings) {
    List<File> paths = new ArrayList<File>();
    if (settings.getDocsUrl() != null) {
      paths.add(new File(settings.getDocsUrl()));
    }
    paths.add(new File(settings.getWorkDir(), "xrebel.lic"));
    paths.add(new File(settings.getDataDir(), "xrebel.lic"));
    if (settings.getLicenseKey() != null) {
      paths.add(new File(settings.getLicenseKey()));
    }
    return paths.toArray(new File[0]);
  }

  public void setUsage(License.Usage usage) {
    this.usage = usage;
  }

  @Override
  public synchronized License getLicense() {
    // A missing license or a disabled source yields a new License from License.create carrying the
    // current usage, so callers never receive null.
    if ((this.license == null) || !this.enabled) {
      License l = License.create();
      l.setUsage(usage);
      return l;
    }

    if (this.installationLicense != null) {
      // Every call that returns the real license asks the sync to reload.
      this.installationLicense.requestReload();
    }

    return this.license;
  }

  @Override
  public LicenseType2 getType() {
    return LicenseType2.DEDICATED;
  }

  @Override
  public void reload() {
    this.enabled = false;
    if (this.installationLicense != null) {
      this.installationLicense.stop();
    }
  }
}
