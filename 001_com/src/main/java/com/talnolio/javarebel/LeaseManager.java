/*
 * Obtains a license lease, first from local storage and otherwise from the license server through
 * the LicenseServerClient. acquireLease runs up to four steps through LeaseState: renewing the
 * given lease, two attempts at a new lease, and a last attempt that may fall back to the existing
 * lease. Once any step returns a non-null lease, the later steps are skipped. Whether a new lease
 * is offline (stored locally) or online depends on the shared keep-offline flag in
 * LicenseSettings, which recoverLease can switch off.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class LeaseManager {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final LicenseServerClient service;

  public LeaseManager(LicenseServerClient service) {
    this.service = service;
  }

  /**
   * A valid stored lease is returned without any server call, and existingLease is then ignored.
   * On repeated failure the steps pause 3 s after a failed renewal and 5 s after each failed
   * create, so up to about 13 s pass before the last attempt.
   */
  public final Lease acquireLease(Lease existingLease) throws LicenseServerException, Licensing.ActivationException {
    // From local storage first
    Lease lease = loadOfflineLease();

    if (lease != null) {
      return lease;
    }

    // Once a lost lease becomes null, updateLease makes no server call and recovery goes straight
    // to requesting a new lease.
    existingLease = discardExpiredLease(existingLease);

    logger.info("Trying to update lease with the License Server. {}", existingLease);
    final long startTime = System.currentTimeMillis();
    // Each refresh runs only while no earlier step has produced a lease. Example: the renewal
    // fails and returns null, so the state stays stale; retryUpdateFirst then gets a lease and
    // marks the state updated, and the last two refresh calls return it unchanged.
    final LeaseState state = LeaseState.createStale(existingLease)
            .refresh(this::updateLease)
            .refresh(this::retryUpdateFirst)
            .refresh(this::retryUpdateSecond)
            .refresh(this::updateOrKeepValid);

    final Lease newLease = state.getLease();
    logger.info("Lease updated in {}ms (lease = {}).", (System.currentTimeMillis() - startTime), newLease);
    return newLease;
  }

  private static Lease discardExpiredLease(Lease lease) {
    if (lease != null && lease.isLost()) {
      logger.info("Offline lease information lost - will get new lease");
      return null;
    }

    return lease;
  }

  /**
   * A null lease yields null, so the chain moves on. Server failures are logged and swallowed
   * here, with a pause before the next step.
   */
  private Lease updateLease(final Lease lease) throws Licensing.ActivationException {
    if (lease == null) {
      return null;
    }
    try {
      return service.renew(lease);
    }
    catch (LicenseServerException e) {
      logger.info("Lease update failed for '{}', {}", lease, e.getMessage());
      ThreadUtil.sleep(TimeUnit.SECONDS.toMillis(3));
      return null;
    }
  }

  private Lease retryUpdateFirst(final Lease lease) throws Licensing.ActivationException {
    return recoverLease(lease, 1);
  }

  private Lease retryUpdateSecond(final Lease lease) throws Licensing.ActivationException {
    return recoverLease(lease, 2);
  }

  /**
   * The lease and attemptIdx are only logged. Fault code 25 turns keep-offline off in the shared
   * settings, so the next attempt asks for an online lease; any other ActivationException
   * propagates.
   */
  private Lease recoverLease(Lease lease, int attemptIdx) throws Licensing.ActivationException {
    if (lease != null) {
      logger.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, attemptIdx);
    }

    try {
      return acquireNewLease();
    }
    catch (Licensing.ActivationException e) {
      // fault code 25: offline leases are forbidden by the server
      if (e.getFaultCode() == 25) {
        logger.info("Offline leases forbidden - switching off keep-offline");
        LicenseSettings.getInstance().setKeepOffline(false);
        return null;
      }
      else {
        throw e;
      }
    }
    catch (LicenseServerException e) {
      logger.info("First lease create failed: {}", e.getMessage());
      ThreadUtil.sleep(TimeUnit.SECONDS.toMillis(5));
    }

    return null;
  }

  /**
   * Unlike the earlier steps, this one lets a server failure escape unless a still-valid existing
   * lease can be returned.
   */
  private Lease updateOrKeepValid(final Lease lease) throws Licensing.ActivationException, LicenseServerException {
    try {
      return acquireNewLease();
    }
    catch (LicenseServerException e) {
      // if lease updates failed, fall back to the existing lease if still valid
      if (lease != null && lease.isValid()) {
        logger.warn("Lease updates failed, but existing lease was still valid - using that one.");
        return lease;
      }
      logger.warn("Lease update FAILED! License Server licensing will now expire!");
      throw e;
    }
  }

  private Lease acquireNewLease() throws LicenseServerException, Licensing.ActivationException {
    // The flag is read on every call, so a switch-off made by recoverLease takes effect on the
    // very next attempt.
    return isKeepOffline() ? acquireOfflineLease() : acquireOnlineLease();
  }

  private static boolean isKeepOffline() {
    return LicenseSettings.getInstance().isKeepOffline();
  }

  private Lease acquireOfflineLease() throws LicenseServerException, Licensing.ActivationException {
    int leaseDuration = getOfflineLeaseDuration();
    Lease lease = service.acquireOffline(leaseDuration, true);
    // Storing the lease lets loadOfflineLease return it on a later acquireLease without contacting
    // the server.
    lease.store();
    logger.info("Offline lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  private static int getOfflineLeaseDuration() {
    int days = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    // Clamps the configured days to 1..15, default 7. For example, 0 becomes 1 and 30 becomes 15.
    return Math.min(Math.max(days, 1), 15);
  }

  private Lease acquireOnlineLease() throws LicenseServerException, Licensing.ActivationException {
    Lease lease = service.acquireOnline();
    logger.info("Online lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  private static Lease loadOfflineLease() {
    Lease lease = Lease.loadFromStorage();
    // Use stored lease only if it is still valid
    if (lease != null) {
      if (lease.isValid()) {
        logger.info("Lease : {}", lease);
        return lease;
      }
      else {
        // An invalid stored lease clears the license settings before null is returned.
        LicenseSettings.getInstance().clear();
      }
    } else {
      logger.trace("No offline lease found from local storage");
    }
    return null;
  }

  /**
   * Immutable result of the update chain. The updated flag turns true once a step produces a
   * non-null lease.
   */
  static final class LeaseState {

    private final Lease lease;
    private final boolean updated;

    private static LeaseState createFresh(Lease lease) {
      return new LeaseState(lease, true);
    }

    private static LeaseState createStale(Lease lease) {
      return new LeaseState(lease, false);
    }

    private LeaseState(Lease lease, boolean updated) {
      this.lease = lease;
      this.updated = updated;
    }

    private boolean isUpdated() {
      return updated;
    }

    private Lease getLease() {
      return lease;
    }

    /**
     * Returns this state unchanged when it is already updated or the updater yields null.
     * Exceptions from the updater propagate.
     */
    private LeaseState refresh(LeaseUpdater updater) throws LicenseServerException, Licensing.ActivationException {
      if (updated) {
        return this;
      }
      Lease nl = updater.update(lease);
      if (nl == null) {
        return this;
      }
      return new LeaseState(nl,true);
    }
  }

  /**
   * Lets the private step methods be passed as method references while keeping their checked
   * exceptions.
   */
  private interface LeaseUpdater {
    Lease update(Lease l) throws LicenseServerException, Licensing.ActivationException ;
  }

  /**
   * Client-side licensing operations, with result codes given as strings equal to their constant
   * names.
   */
  public interface LicenseClient {
    String SUCCESS = "SUCCESS";
    String SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
    String OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
    String SIGNATURE_ERROR = "SIGNATURE_ERROR";
    String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    String MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    String EMAIL_REQUIRED = "EMAIL_REQUIRED";
    String INVALID_SUBNET = "INVALID_SUBNET";
    String OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
    String LEASE_EXPIRED = "LEASE_EXPIRED";
    String INVALID_EMAIL = "INVALID_EMAIL";
    String SEAT_RESERVED = "SEAT_RESERVED";
    String SEAT_RESERVED_LESS_THAN_A_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
    String SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
    String EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";
    String REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";
    String REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
    String REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
    String REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
    String REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
    String REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
    String CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
    String REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";

    Lease getLease();

    boolean isLicensed();

    void activate();

    void deactivate();

    LicenseStatus getStatus();

    void reset();
  }

}
