/*
 * Provides a managed license backed by a license server through leases. Construction creates a
 * lease client for the stored server URL and user. It reuses a saved offline lease if that lease
 * has not expired, otherwise fetches one online, and turns the result into an ACTIVE license or a
 * REJECTED one carrying the error text; a valid license then gets hourly renewals on the executor.
 * activate and release take and return a seat lease and persist the server info as JSON in
 * preferences. Whenever a fetched lease asks for migration, a new client built from the user key
 * and the normalized URL replaces the old one.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonProcessingException;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ConnectTimeoutException;
import com.talnolio.xrebel.bundled.org.apache.http.conn.HttpHostConnectException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.License.LicenseOrigin;
import com.talnolio.xrebel.licensing.License.LicenseStatus;
import com.talnolio.xrebel.licensing.LicenseActivationException;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.util.ErrorFormatter;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

/** @noinspection ClassHasNoToStringMethod*/
public class LicenseServerSource implements LicenseSource {
  private static final Logger log = LoggerFactory.getLogger("LicenseSourceLicServer");

  private final ServerConfig serverConfig;
  private final License license;
  /**
   * Cause of a rejected license, or null when a lease was obtained; the activating constructor
   * maps it to an error code.
   */
  private final Exception licenseError;
  private LicenseServerInfo licenseInfo;
  /**
   * Migration replaces this client, so it can differ from the one created at construction.
   */
  private LeaseClient leaseClient;
  /**
   * Non-null while an offline or seat lease is held. updateLease skips fetching in that state, and
   * release clears it.
   */
  private volatile Lease currentLease;
  private final LeaseClientFactory clientFactory;

  private final LicensingConfig config;
  private final PreferencesBridge preferences;
  private final EventTracker eventTracker;
  private final XRebelExecutorService executor;

  /**
   * Null until startLeaseUpdates schedules renewals; dispose cancels it.
   */
  private volatile ScheduledFuture<?> leaseUpdateTask;

  public LicenseServerSource(LicensingConfig config, ServerClientFactory serverConfigClientFactory, LeaseClientFactory leaseClientFactory,
                             XRebelExecutorService executor, EventTracker eventTracker, LicenseServerInfo licenseInfo) {
    // Unlike the URL-and-user constructor, this one neither throws on a rejected license nor saves
    // the info.
    this(config, serverConfigClientFactory, leaseClientFactory, licenseInfo, config.getPreferences(), executor, eventTracker);
  }

  public LicenseServerSource(LicensingConfig config, ServerClientFactory serverConfigClientFactory, LeaseClientFactory leaseClientFactory,
                             XRebelExecutorService executor, EventTracker eventTracker, String url, String userId) throws LicenseException {
    this(config, serverConfigClientFactory, leaseClientFactory, new LicenseServerInfo(url, userId), config.getPreferences(), executor, eventTracker);

    // A rejected license aborts activation with its error text and a code derived from
    // licenseError. Only a successful activation is persisted, so later starts use this server.
    if (license.isValid()) {
      log.info("activation succeeded");
      saveLicenseInfo(new LicenseServerInfo(url, userId));
    } else {
      throw new LicenseActivationException(license.getError(), toActivationError(licenseError));
    }
  }

  private LicenseServerSource(LicensingConfig config, ServerClientFactory serverConfigClientFactory, LeaseClientFactory leaseClientFactory,
                              LicenseServerInfo licenseInfo, PreferencesBridge preferences,
                              XRebelExecutorService executor, EventTracker eventTracker) {
    log.debug("new LicenseSourceLicServer: {}, {}", serverConfigClientFactory, licenseInfo);

    // Fields are assigned before createLicense because fetching reads leaseClient, serverConfig
    // and licenseInfo. license is assigned before startLeaseUpdates, which checks its validity.
    this.config = config;
    this.clientFactory = leaseClientFactory;
    this.leaseClient = leaseClientFactory.create(licenseInfo.licenseServerUrl, licenseInfo.userId);
    this.serverConfig = serverConfigClientFactory.create();
    this.preferences = preferences;
    this.executor = executor;
    this.eventTracker = eventTracker;
    this.licenseInfo = licenseInfo;

    // The license field is still null during this call, which is why the migration paths check it
    // before use.
    Pair<License, Exception> license = createLicense(licenseInfo);

    this.license = license.left;
    this.licenseError = license.right;

    log.debug(String.valueOf(this.license));

    startLeaseUpdates();
  }

  private void startLeaseUpdates() {
    // A rejected license or a null executor gets no renewals. Otherwise the first renewal runs one
    // hour after construction and then every hour.
    if (this.license.isValid() && this.executor != null) {
      log.debug("starting lease update thread");
      leaseUpdateTask = this.executor.getScheduler().scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          updateLease();
        }
      }, 1, 1, TimeUnit.HOURS);
    }
  }

  private LicenseException.ErrorCode toActivationError(Exception exception) {
    // UnknownHostException is itself an IOException, so any I/O failure maps to URL_INVALID.
    // Server statuses for email problems or a blocked user map to EMAIL_REQUIRED, bad credentials
    // or subnet map to URL_INVALID, and all others give null.
    if (exception instanceof UnknownHostException || exception instanceof IOException) {
      return LicenseException.ErrorCode.URL_INVALID;
    } else if (exception instanceof LicenseServerException) {
      LicenseServerStatus status = LicenseServerStatus.fromCode(((LicenseServerException) exception).statusCode);

      switch(status) {
      case INVALID_EMAIL:
      case INVALID_EMAIL_DOMAIN:
      case REBEL_USER_BLOCKED:
        return LicenseException.ErrorCode.EMAIL_REQUIRED;
      case INVALID_CREDENTIALS:
      case INVALID_SUBNET:
        return LicenseException.ErrorCode.URL_INVALID;
      default:
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public License getLicense() {
    return license;
  }

  @Override
  public LicenseMode getMode() {
    return LicenseMode.LICSERVER;
  }

  @Override
  public void dispose() {
    // cancel(true) also interrupts a renewal that is already running.
    if (leaseUpdateTask != null) {
      leaseUpdateTask.cancel(true);
    }
  }

  public License activate(int seat) throws LicenseActivationException {
    try {
      // The seat lease may come from a migrated server. It is applied to the existing license
      // object, so the object getLicense returns changes in place. It is saved with the info, so a
      // later start validates it offline before going online.
      currentLease = fetchLeaseForSeat(seat);

      applyLease(currentLease, license);

      saveLicenseInfo(new LicenseServerInfo(licenseInfo.licenseServerUrl, licenseInfo.userId, currentLease));
      return license;
    } catch (LicenseServerException e) {
      // Server errors pass on their error message, I/O errors their exception message.
      throw new LicenseActivationException(e.getErrorMessage());
    } catch (IOException e) {
      throw new LicenseActivationException(e.getMessage());
    }
  }

  public License release() throws LicenseActivationException {
    try {
      // The order matters. The seat is returned and currentLease cleared first, so the following
      // updateLease actually fetches an online lease and extends validity. The info is then saved
      // without a lease.
      releaseLease();

      license.setOffline(false);
      updateLease();

      saveLicenseInfo(new LicenseServerInfo(licenseInfo.licenseServerUrl, licenseInfo.userId));
      return license;
    } catch (LicenseServerException e) {
      throw new LicenseActivationException(e.getErrorMessage());
    } catch (IOException e) {
      throw new LicenseActivationException(e.getMessage());
    }
  }

  /**
   * This shares the monitor with the fetch methods, so a release cannot interleave with a fetch or
   * with a migration that swaps leaseClient.
   */
  private synchronized void releaseLease() throws LicenseServerException, IOException {
    if (currentLease != null) {
      leaseClient.release(currentLease.id);
      currentLease = null;
    }
  }

  // returns a valid license, or a rejected one together with the error that caused the rejection
  private Pair<License, Exception> createLicense(LicenseServerInfo info) {
    try {
      Lease lease = fetchLease(info);

      // An offline lease becomes currentLease, which stops updateLease from fetching while it is
      // held.
      if (lease.isOffline()) {
        currentLease = lease;
      }

      // Passing the licenseInfo field rather than info means that a migration during fetchLease,
      // which replaces that field, shows up in the license's server URL.
      return new Pair<License, Exception>(createValidLicense(lease, licenseInfo), null);
    } catch (SignatureException e) {
      log.warn("Failed to validate lease signature", e);

      return new Pair<License, Exception>(createRejectedLicense(info, "Failed to validate lease signature"), e);
    } catch (LicenseServerException e) {
      log.warn("Failed to get lease: {}", e.toString());

      return new Pair<License, Exception>(createRejectedLicense(info, e.getErrorMessage()), e);
    } catch (UnknownHostException e) {
      // For unknown hosts and timeouts the stack trace is logged only at trace level; refused
      // connections, TLS errors and other I/O failures always log it.
      logError("Error talking to the License Server", log.isTraceEnabled(), e);

      return new Pair<License, Exception>(createRejectedLicense(info, "Host unknown"), e);
    } catch (ConnectTimeoutException e) {
      logError("Error talking to the License Server", log.isTraceEnabled(), e);

      String msg = String.format("Cannot connect to %s (%s).", e.getHost(), ErrorFormatter.getRootCauseMessage(e));

      return new Pair<License, Exception>(createRejectedLicense(info, msg), e);
    } catch (SocketTimeoutException e) {
      logError("Error talking to the License Server", log.isTraceEnabled(), e);

      String msg = String.format("Socket timeout (%s).", ErrorFormatter.getRootCauseMessage(e));

      return new Pair<License, Exception>(createRejectedLicense(info, msg), e);
    } catch (HttpHostConnectException e) {
      logError("Error talking to the License Server", true, e);

      String msg = String.format("Cannot connect to %s (%s).", e.getHost(), ErrorFormatter.getRootCauseMessage(e));

      return new Pair<License, Exception>(createRejectedLicense(info, msg), e);
    } catch (SSLHandshakeException e) {
      logError("SSL Handshake error while talking to the License Server", true, e);

      String msg = ErrorFormatter.getRootCauseMessage(e);
      // A null root-cause message becomes a generic certificate text, and the missing trust path
      // message is replaced by a readable hint; other messages pass through.
      if (msg == null)
        msg = "Invalid HTTPS certificate";
      else if (msg.equals("unable to find valid certification path to requested target"))
        msg = "While connecting to license server, we encountered a problem with HTTPS certificate. Please check that the certificate is valid.";

      return new Pair<License, Exception>(createRejectedLicense(info, msg), e);
    } catch (IOException e) {
      logError("Error talking to the License Server", true, e);

      return new Pair<License, Exception>(createRejectedLicense(info, ErrorFormatter.shortenErrorMessage(e.getMessage())), e);
    }
  }

  private static void logError(String message, boolean logStacktrace, IOException e) {
    if (logStacktrace) {
      log.warn(message, e);
    } else {
      log.warn(message + ": {}: {}", e.getClass().getName(), e.getMessage());
    }
  }

  private License createValidLicense(Lease lease, LicenseServerInfo config) {
    log.debug("createValidLicense: {}", lease);

    License license = new License();
    // The user id serves as both email and uid.
    license.setEmail(config.userId);
    license.setUid(config.userId);
    license.setLicenseServerUrl(config.licenseServerUrl);

    applyLease(lease, license);

    return license;
  }

  private void applyLease(Lease lease, License license) {
    applyLease(lease, license, getLeaseType(lease));
  }

  private void applyLease(Lease lease, License license, LicenseOrigin origin) {
    license.setType(LicenseType.MANAGED);
    // ACTIVE here is provisional. The last line recomputes status from the validity dates via
    // LicenseLoader, so the final status depends on the lease's validUntil and the license's
    // validFrom.
    license.setStatus(LicenseStatus.ACTIVE);
    license.setLeaseKey(lease.getLeaseKey());
    license.setValidUntil(lease.getValidUntil());
    license.setSeatPoolType(lease.seatPoolType);
    license.setOrganization(lease.company);
    // The lease's company fills both organization and name.
    license.setName(lease.company);
    license.setOrderId(lease.orderId);
    license.setZeroIds(lease.zeroIds);
    license.setOffline(lease.isOffline());
    license.setOrigin(origin);

    license.setStatus(LicenseLoader.getLicenseStatus(license.getValidFrom(), license.getValidUntil()));
  }

  // valid lease missing or expired. creating rejected license to contain details on the failure
  private License createRejectedLicense(LicenseServerInfo info, String message) {
    // Origin comes from the saved offline lease, since no lease was obtained; when there is none
    // it is LS.
    return createRejectedLicense(info, message, getLeaseType(info.offlineLease));
  }

  private LicenseOrigin getLeaseType(Lease lease) {
    // Only a lease whose server GUID is "CLS", ignoring case, counts as ZTLM; a null lease or any
    // other GUID gives LS.
    return (lease != null && "CLS".equalsIgnoreCase(lease.serverGuid)) ? LicenseOrigin.ZTLM : LicenseOrigin.LS;
  }

  private License createRejectedLicense(LicenseServerInfo info, String message, LicenseOrigin origin) {
    License license = new License();
    license.setType(LicenseType.MANAGED);
    license.setStatus(LicenseStatus.REJECTED);
    license.setError(message);
    license.setEmail(info.userId);
    license.setUid(info.userId);
    license.setLicenseServerUrl(info.licenseServerUrl);
    license.setOrigin(origin);

    return license;
  }

  private Lease fetchLease(LicenseServerInfo info) throws LicenseServerException, IOException, SignatureException {
    Lease lease = null;

    // if offline lease available then try to validate that
    if (info.offlineLease != null) {
      // An expired offline lease comes back as null and falls through to an online fetch.
      lease = validateOfflineLease(info.offlineLease);
    }

    if (lease == null) {
      lease = fetchOnlineLease();
    }

    return lease;
  }

  private Lease validateOfflineLease(Lease lease) throws SignatureException {
    log.debug("validating offline lease: {}", lease);

    // For example, a lease valid until tomorrow is reused with the current server config attached,
    // while one that ended an hour ago is dropped.
    if (lease.getValidUntil().after(GregorianCalendar.getInstance())) {
      lease.setConfig(serverConfig);

      return lease;
    } else {
      log.debug("Offline lease expired, switching to online");
      return null;
    }
  }

  final Lease fetchOnlineLease() throws LicenseServerException, IOException, SignatureException {
    log.debug("acquiring online lease");

    Lease lease = fetchCurrentLease();
    // The server config is attached here just as it is for a reused offline lease.
    lease.setConfig(serverConfig);

    log.debug("online lease acquired successfully");

    return lease;
  }

  // periodic renewal. if there is no offline lease held, fetches a lease and extends the license validity
  private void updateLease() {
    try {
      if (currentLease == null) {
        log.debug("updating lease");
        fetchCurrentLease();

        Calendar nextCheck = Calendar.getInstance();

        // Validity becomes now plus 2 hours 1 minute while renewals run hourly. A renewal at 10:00
        // sets 12:01, so if the 11:00 renewal fails the license stays valid through the 12:00
        // attempt.
        nextCheck.add(Calendar.HOUR, 2);
        nextCheck.add(Calendar.MINUTE, 1);

        license.setValidUntil(nextCheck);
        // An empty error clears the message left by an earlier failed renewal.
        license.setError("");
      }
    } catch (LicenseServerException e) {
      // A failure only records an error message; validUntil keeps its last value.
      license.setError(e.getErrorMessage());
    } catch (UnknownHostException e) {
      log.warn("Error talking to the License Server", e);
      license.setError("Unknown Host");
    } catch (IOException e) {
      log.warn("Error talking to the License Server", e);
      license.setError(ErrorFormatter.shortenErrorMessage(e.getMessage()));
    } catch (Exception e) {
      license.setError("Failed to reserve seat");
      log.warn("Failed to reserve seat. Licensing will be disabled when existing lease expires");
    }
  }

  private void saveLicenseInfo(LicenseServerInfo info) {
    // The field is updated even when JSON conversion fails; that failure is only logged.
    licenseInfo = info;

    try {
      String str = new ObjectMapper().writeValueAsString(info);
      preferences.putString("licServerLicenseInfo", str);
    } catch (JsonProcessingException e) {
      log.error("Failed to convert license info to JSON", e);
    }
  }

  // called when the server reports that migration is needed: fetches the lease from the migrated
  // server, reports the outcome to the old client and stores the new server for later use
  private Lease migrateLease(int seat) {
    // The migrated server is addressed by a key that combines the user key and the normalized URL,
    // and that key also becomes the stored server URL.
    String key = buildLeaseKey();
    LeaseClient client = clientFactory.create(key, licenseInfo.userId);

    try {
      Lease lease = client.fetchForSeat(seat);

      // Success is reported to the old client before it is replaced, so the report reaches the
      // server being left.
      leaseClient.report(true, null);
      leaseClient = client;

      // Unlike fetchMigratedLease, this stores the seat lease with the info for later offline use.
      saveLicenseInfo(new LicenseServerInfo(key, licenseInfo.userId, lease));
      if (license != null) {
        // licenseInfo has just been replaced by saveLicenseInfo, so the license now points at the
        // new key.
        license.setLicenseServerUrl(licenseInfo.licenseServerUrl);
      }

      notifyMigrated();

      return lease;
    } catch (Exception e) {
      log.error("Error talking to the License Server", e);

      // On failure the old client stays in use and receives the error class and message. The null
      // result tells the caller to keep the original lease, and errors while reporting are only
      // logged.
      try {
        leaseClient.report(false, e.getClass().getName() + " " + e.getMessage());
      } catch (Exception ex) {
        log.error("Error talking to the License Server", ex);
      }

      return null;
    }
  }

  // called when the server reports that migration is needed: fetches the lease from the migrated
  // server, reports the outcome to the old client and stores the new server for later use
  private Lease fetchMigratedLease() {
    String key = buildLeaseKey();
    LeaseClient client = clientFactory.create(key, licenseInfo.userId);

    try {
      Lease lease = client.fetch();

      leaseClient.report(true, null);
      leaseClient = client;

      saveLicenseInfo(new LicenseServerInfo(key, licenseInfo.userId));
      if (license != null) {
        license.setLicenseServerUrl(licenseInfo.licenseServerUrl);
      }

      notifyMigrated();

      return lease;
    } catch (Exception e) {
      log.error("Error talking to the License Server", e);

      try {
        leaseClient.report(false, e.getClass().getName() + " " + e.getMessage());
      } catch (Exception ex) {
        log.error("Error talking to the License Server", ex);
      }

      return null;
    }
  }

  private synchronized Lease fetchCurrentLease() throws LicenseServerException, IOException {
    Lease lease = leaseClient.fetch();

    // If migration fails, the lease from the old server is returned unchanged.
    if (lease.migrationNeeded) {
      Lease newLease = fetchMigratedLease();

      if (newLease != null) {
        lease = newLease;
      }
    }

    return lease;
  }

  private synchronized Lease fetchLeaseForSeat(int seat) throws LicenseServerException, IOException {
    Lease lease = leaseClient.fetchForSeat(seat);

    // Same as fetchCurrentLease, but the migrated fetch asks for the same seat.
    if (lease.migrationNeeded) {
      Lease newLease = migrateLease(seat);

      if (newLease != null) {
        lease = newLease;
      }
    }

    return lease;
  }

  private void notifyMigrated() {
    // Records a tracked event marking the move to the migrated server.
    eventTracker.track(new LicenseEvent(MixpanelEventType.TRACKSET, MixpanelEventName.MIGRATED_TO_ZTLM, null, true));
  }

  private String buildLeaseKey() {
    // The URL is normalized first, so differently written forms of the same server produce the
    // same key.
    String url = LicenseKeys.normalizeUrl(licenseInfo.licenseServerUrl);
    return LicenseKeys.combineKey(config.getUserKey(), url);
  }
}
