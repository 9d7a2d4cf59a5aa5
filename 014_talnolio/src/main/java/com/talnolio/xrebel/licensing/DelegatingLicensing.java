package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.EventTracker;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binds/initializes the {@link Licensing}
 */
@Singleton
public class DelegatingLicensing implements InitializableLicensing {

  private static AtomicBoolean initialized = new AtomicBoolean(false);

  private volatile Licensing delegate;
  private final EventTracker lifecycle;

  /**
   * @param configuration bundled rebel configuration class
   * @param delegate Licensing implementation
   */
  @Inject
  public DelegatingLicensing(final RebelConfiguration configuration,
                             final EventTracker lifecycle,
                             Licensing delegate) {
    this.delegate = delegate;
    this.lifecycle = lifecycle;
    if (configuration.initializeLicensing) initialize();
  }

  @Override
  public Licensing getDelegate() {
    if (!isInitialized()) throw new IllegalStateException("Trying to get uninitialized licensing");
    return this.delegate;
  }

  @Override
  public final boolean isInitialized() {
    return initialized.get();
  }

  // Methods after this point operate only when initialized.

  @Override
  public boolean isValid() {
    return getDelegate().isValid();
  }

  @Override
  public License getLicense() {
    License l = getDelegate().getLicense();
    if (l == null) throw new IllegalStateException("Licensing has no license");
    return l;
  }

  @Override
  public License activate(String key) throws LicensingException {
    return getDelegate().activate(key);
  }

  @Override
  public License activate(byte[] data) throws LicensingException {
    return getDelegate().activate(data);
  }

  @Override
  public License activateTeam(String teamUrl, String email) throws LicensingException {
    return getDelegate().activateTeam(teamUrl, email);
  }

  @Override
  public void refresh() {
    getDelegate().refresh();
  }

  @Override
  public String getUserName() {
    return getDelegate().getUserName();
  }

  @Override
  public License.LicenseStatus getStatus() {
    return getDelegate().getStatus();
  }

  @Override
  public License startTrial(int i) throws LicensingMessageException {
    return getDelegate().startTrial(i);
  }

  @Override
  public License startEvaluation() throws LicensingMessageException {
    return getDelegate().startEvaluation();
  }

  @Override
  public final synchronized void initialize() {
    if (!isInitialized()) {
      delegate.initialize();
      lifecycle.start();
      initialized.set(true);
    }
  }
}
