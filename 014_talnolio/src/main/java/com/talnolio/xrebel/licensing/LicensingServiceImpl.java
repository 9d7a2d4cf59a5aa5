/*
 * Wraps a LicenseManager2 behind the LicenseManager interface and refuses every licensing call
 * until initialize has run. initialize starts the inner licensing, asks the event sink to flush
 * asynchronously and only then sets the flag. It runs from the constructor when licensingEager is
 * set; otherwise a caller must invoke it before using the delegating methods.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class LicensingServiceImpl implements LicenseManager {

  private final EventSink eventSink;

  private volatile LicenseManager2 licensing;
  /**
   * Static, so every instance shares the flag: once any instance initializes, initialize on
   * another does nothing and that instance's inner licensing is never started.
   */
  private static AtomicBoolean initialized = new AtomicBoolean(false);

  @Inject
  public LicensingServiceImpl(RebelConfiguration config, EventSink eventSink, LicenseManager2 innerLicensing) {
    this.licensing = innerLicensing;
    this.eventSink = eventSink;

    if(config.licensingEager)
      initialize();
  }

  @Override
  public LicenseManager2 getLicensing() {
    // Every delegating method goes through here, so before initialization each of them throws
    // IllegalStateException.
    if (!isInitialized()) {
      throw new IllegalStateException("Trying to get uninitialized licensing");
    }
    return licensing;
  }

  @Override
  public final boolean isInitialized() {
    return initialized.get();
  }

  @Override
  public boolean isLicensed() {
    return getLicensing().isLicensed();
  }

  @Override
  public License getLicense() {
    License license = getLicensing().getLicense();
    // A null from the inner licensing becomes an IllegalStateException, so callers never receive
    // null here.
    if (license == null) {
      throw new IllegalStateException("Licensing has no license");
    }
    return license;
  }

  @Override
  public License activate(String licenseString) throws LicenseActivationException {
    return getLicensing().activate4(licenseString);
  }

  @Override
  public License activate(byte[] licenseBytes) throws LicenseActivationException {
    return getLicensing().activate2(licenseBytes);
  }

  @Override
  public License activate(String username, String password) throws LicenseActivationException {
    return getLicensing().activate3(username, password);
  }

  @Override
  public void refresh() {
    getLicensing().refresh();
  }

  @Override
  public String getStatusText() {
    return getLicensing().getSourceName();
  }

  @Override
  public License.LicenseStatus getStatus() {
    return getLicensing().getStatus();
  }

  @Override
  public License getLicenseAt(int validity) throws LicenseActivationException {
    return getLicensing().goOffline2(validity);
  }

  @Override
  public License getTrialLicense() throws LicenseActivationException {
    return getLicensing().goOnline2();
  }

  @Override
  public synchronized final void initialize() {
    // The flag is set last, so calls made while start or flushAsync run still see the service as
    // uninitialized; synchronized stops two callers on the same instance from both starting it.
    if (!isInitialized()) {
      licensing.start();

      //when licensing is set up we try to push everything stored up in our event buffer
      eventSink.flushAsync();

      //mark licensing as initialized so we know that it should not be initialized from multiple locations.
      initialized.set(true);
    }
  }
}
