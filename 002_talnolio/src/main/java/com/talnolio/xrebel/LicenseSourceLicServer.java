/*
 * Builds a managed license from a license-server lease and keeps the seat reserved while that
 * license is active. Construction first tries a stored offline lease and otherwise requests an
 * online one, verifying the lease signature either way. Each checked failure it catches becomes a
 * REJECTED license paired with the exception that caused it. When the license is active and an
 * executor is given, a fixed-rate task calls reserveSeat, which renews validity only while no
 * current lease is held. acquireLease sets that lease, releaseLease clears it and reserves a seat
 * again, and both write the server URL, user id and any lease to preferences as JSON.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonProcessingException;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ConnectTimeoutException;
import com.talnolio.xrebel.bundled.org.apache.http.conn.HttpHostConnectException;
import com.talnolio.xrebel.conf.RuntimeSettings;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.licensing.LicenseMessageException;
import com.talnolio.xrebel.licensing.LicenseValidator;
import com.talnolio.xrebel.logging.RebelLogEvent;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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

public class LicenseSourceLicServer implements LicenseProvider {

  private static final Logger log = LoggerFactory.getLogger("LicenseSourceLicServer");

  private final LicenseServerClient licenseClient;
  private final SignatureVerifier leaseVerifier;
  private final PreferencesBridge preferences;
  private final License license;
  private final Exception initError;
  /**
   * Server URL, user id and optional offline lease used for the client and for every stored copy
   * of the license info.
   */
  private final LicenseServerInfo credentials;

  /**
   * Read by the scheduled reservation thread and written by acquireLease, releaseLease and
   * fetchLease on other threads, hence volatile. While non-null, reserveSeat does nothing.
   */
  private volatile Lease currentLease;

  private final int reservationPeriod;
  private final TimeUnit reservationTimeUnit;
  private final XRebelExecutorService executorService;
  /**
   * Set only when seat reservation starts; reload cancels it.
   */
  private volatile ScheduledFuture<?> reservationTask;

  /**
   * Non-activation path: no connection check, reservation every hour, and a rejected license is
   * kept rather than thrown, with nothing written to preferences.
   */
  public LicenseSourceLicServer(RuntimeSettings settings, LicenseServerClientFactory licenseServerClientFactory, XRebelExecutorService executorService, LicenseServerInfo credentials) {
    this(licenseServerClientFactory, credentials, settings.getPreferences(), executorService, false, 1, TimeUnit.HOURS);
  }

  /**
   * Activation path: the connection is checked first, and a failure throws with the rejection
   * reason and a mapped error code. Only success stores the URL and email, without a lease. Seat
   * reservation may already be running when this body executes.
   */
  public LicenseSourceLicServer(RuntimeSettings settings, LicenseServerClientFactory licenseServerClientFactory, XRebelExecutorService executorService, String licenseServerUrl, String email) throws LicenseException {
    this(licenseServerClientFactory, new LicenseServerInfo(licenseServerUrl, email), settings.getPreferences(), executorService, true, 1, TimeUnit.HOURS);

    if (!license.isActive()) {
      throw new LicenseMessageException(license.getComment(), toActivationError(initError));
    } else {
      log.info("activation succeeded");
      storeLicenseInfo(new LicenseServerInfo(licenseServerUrl, email));
    }
  }


  /**
   * UnknownHostException is itself an IOException, so any I/O failure, such as a socket timeout,
   * maps to URL_INVALID. Other server statuses, other exception types and null all give null.
   */
  private LicenseException.ErrorCode toActivationError(Exception e) {
    if (e instanceof UnknownHostException || e instanceof IOException) {
      return LicenseException.ErrorCode.URL_INVALID;
    }

    if (e instanceof LicenseServerException) {
      LicenseServerStatus status = LicenseServerStatus.fromCode(((LicenseServerException)e).statusCode);
      switch (status) {
        case INVALID_EMAIL:
        case REBEL_USER_BLOCKED:
          return LicenseException.ErrorCode.EMAIL_REQUIRED;
        case INVALID_CREDENTIALS:
        case INVALID_SUBNET:
          return LicenseException.ErrorCode.URL_INVALID;
      }
    }

    return null;
  }

  @Override
  public License getLicense() {
    return license;
  }

  @Override
  public ConfigBundle getConfig() {
    return ConfigBundle.LICSERVER;
  }

  /**
   * Only stops the periodic reservation, interrupting a run in progress. Nothing here restarts it
   * or fetches a new lease.
   */
  @Override
  public void reload() {
    if (reservationTask != null){
      reservationTask.cancel(true);
    }
  }

  /**
   * currentLease is set before the license is updated, so the scheduled reserveSeat stops
   * extending validity from then on. The same License object returned by getLicense is changed in
   * place. If the server call throws, currentLease keeps its old value.
   */
  public License acquireLease(int expectedSeatNum) throws LicenseMessageException {
    try {
      currentLease = licenseClient.acquireLease(expectedSeatNum);
      applyLease(license, currentLease);

      // override the existing license information
      storeLicenseInfo(new LicenseServerInfo(credentials.licenseServerUrl, credentials.userId, currentLease));
      return license;
    } catch (LicenseServerException e) {
      throw new LicenseMessageException(e.getErrorMessage());
    } catch (IOException e) {
      throw new LicenseMessageException(e.getMessage());
    }
  }

  /**
   * If the server release throws, currentLease stays set and nothing after it runs.
   */
  public License releaseLease() throws LicenseMessageException {
    try {
      if (currentLease != null) {
        licenseClient.releaseLease(currentLease.id);
        currentLease = null;
      }

      license.setOffline(false);

      // currentLease is null at this point, so this call reserves a seat at once and pushes
      // validUntil about two hours ahead. Its own failures only end up in the license comment.
      reserveSeat();

      // update the existing license information
      storeLicenseInfo(new LicenseServerInfo(credentials.licenseServerUrl, credentials.userId));
      return license;
    } catch (LicenseServerException e) {
      throw new LicenseMessageException(e.getErrorMessage());
    } catch (IOException e) {
      throw new LicenseMessageException(e.getMessage());
    }
  }

  /**
   * @param checkConnection If true, the connection is validated before an online lease is acquired.
   */
  private LicenseSourceLicServer(
    LicenseServerClientFactory licenseServerClientFactory,
    LicenseServerInfo credentials,
    PreferencesBridge preferences,
    XRebelExecutorService executorService,
    boolean checkConnection,
    int reservationPeriod,
    TimeUnit reservationTimeUnit
  ) {

    log.debug("new LicenseSourceLicServer: {}, {}", licenseServerClientFactory, credentials);
    // The client and verifier must be assigned before fetchLease, which uses both.
    this.licenseClient = licenseServerClientFactory.createClient(credentials.licenseServerUrl, credentials.userId);
    this.leaseVerifier = licenseServerClientFactory.getSignatureVerifier();
    this.preferences = preferences;
    this.executorService = executorService;
    this.reservationPeriod = reservationPeriod;
    this.reservationTimeUnit = reservationTimeUnit;
    this.credentials = credentials;

    Pair<License, Exception> licenseData = fetchLease(credentials, checkConnection);
    this.license = licenseData.left;
    this.initError = licenseData.right;
    log.debug(String.valueOf(license));
    // A rejected license never starts reservation. A null executor skips it even for an active
    // license.
    if (license.isActive() && executorService != null) {
      startSeatReservation();
    }
  }

  private Pair<License, Exception> fetchLease(LicenseServerInfo credentials, boolean checkConnection) {
    try {
      Lease lease = obtainLease(credentials, checkConnection);
      // Only a lease reporting isOnlineLease becomes currentLease. Otherwise currentLease stays
      // null and the periodic reserveSeat keeps extending validUntil itself.
      if (lease.isOnlineLease()) {
        this.currentLease = lease;
      }

      return new Pair<License, Exception>(createValidLicense(lease, credentials), null);
    } catch (SignatureException e) {
      log.error("Failed to validate lease signature", e);
      return new Pair<License, Exception>(createRejectedLicense(credentials, "Failed to validate lease signature"), e);
    } catch (LicenseServerException e) {
      log.error("Failed to get lease: {}", e.toString());
      return new Pair<License, Exception>(createRejectedLicense(credentials, e.getErrorMessage()), e);
    } catch (UnknownHostException e) {
      logConnectionError("Error talking to the License Server", e);
      return new Pair<License, Exception>(createRejectedLicense(credentials, "Host unknown"), e);
    } catch (ConnectTimeoutException e) {
      logConnectionError("Error talking to the License Server", e);
      String rejectionReason = String.format("Cannot connect to %s (%s).", e.getHost(), ErrorFormatter.getRootCauseMessage(e));
      return new Pair<License, Exception>(createRejectedLicense(credentials, rejectionReason), e);
    } catch (SocketTimeoutException e) {
      logConnectionError("Error talking to the License Server", e);
      String rejectionReason = String.format("Socket timeout (%s).", ErrorFormatter.getRootCauseMessage(e));
      return new Pair<License, Exception>(createRejectedLicense(credentials, rejectionReason), e);
    } catch (HttpHostConnectException e) {
      // e.g. Connection refused
      logConnectionError("Error talking to the License Server", e);
      String rejectionReason = String.format("Cannot connect to %s (%s).", e.getHost(), ErrorFormatter.getRootCauseMessage(e));
      return new Pair<License, Exception>(createRejectedLicense(credentials, rejectionReason), e);
    } catch (SSLHandshakeException e) {
      logConnectionError("SSL Handshake error while talking to the License Server", e);
      String rejectionReason = ErrorFormatter.getRootCauseMessage(e);
      // A null root-cause message falls back to a generic text, and the common
      // missing-certification-path message is replaced by a readable hint. Any other message is
      // shown as is.
      if (rejectionReason == null) {
        rejectionReason = "Invalid HTTPS certificate";
      } else if (rejectionReason.equals("unable to find valid certification path to requested target")) {
        rejectionReason = "While connecting to license server, we encountered a problem with HTTPS certificate. Please "
              + "check that the certificate is valid.";
      }
      return new Pair<License, Exception>(createRejectedLicense(credentials, rejectionReason), e);
    } catch (IOException e) {
      logConnectionError("Error talking to the License Server", e);
      String rejectionReason = ErrorFormatter.shortenErrorMessage(e.getMessage());
      return new Pair<License, Exception>(createRejectedLicense(credentials, rejectionReason), e);
    }
  }

  private static void logConnectionError(String errorMessage, IOException e) {
    log.log(RebelLogEvent.builder(errorMessage).exception(e).stackTrace().error().build());
  }

  /**
   * Both uid and email are the configured user id.
   */
  private License createValidLicense(Lease lease, LicenseServerInfo credentials) {
    log.debug("createValidLicense: {}", lease);
    License license = new License();

    license.setUid(credentials.userId);
    license.setEmail(credentials.userId);
    license.setLicenseServerUrl(credentials.licenseServerUrl);

    applyLease(license, lease);

    return license;
  }

  /**
   * Overwrites type, state, validity dates and lease details on an existing or new license. The
   * lease's company fills both name and organization, and the offline flag takes the value of
   * lease.isOnlineLease().
   */
  private void applyLease(License license, Lease lease) {
    license.setType(License.LicenseType.MANAGED);
    license.setState(License.LicenseState.ACTIVE);

    license.setValidFrom(lease.getValidFrom());
    license.setValidUntil(lease.getValidUntil());

    license.setName(lease.company);
    license.setOrganization(lease.company);
    license.setOrderId(lease.orderId);
    license.setZeroIds(lease.zeroIds);
    license.setOffline(lease.isOnlineLease());

    LicenseValidator licenseValidator = new LicenseValidator();
    licenseValidator.isValid(license);
  }

  /**
   * A rejected license has no validity dates. Its comment carries the reason shown to the user.
   */
  private License createRejectedLicense(LicenseServerInfo credentials, String reason) {
    License license = new License();
    license.setType(License.LicenseType.MANAGED);
    license.setState(License.LicenseState.REJECTED);
    license.setComment(reason);
    license.setUid(credentials.userId);
    license.setEmail(credentials.userId);
    license.setLicenseServerUrl(credentials.licenseServerUrl);
    return license;
  }

  private Lease obtainLease(LicenseServerInfo credentials, boolean checkConnection) throws LicenseServerException, IOException, SignatureException {
    Lease lease = null;
    // A stored offline lease is tried first. Only an expired one, which gives null, falls through
    // to the online request. A bad signature on it throws instead of falling back.
    if (credentials.offlineLease != null) {
      lease = validateOfflineLease(credentials.offlineLease);
    }

    if (lease == null) { // attempt an online lease
      lease = requestOnlineLease(checkConnection);
    }

    return lease;
  }

  private Lease validateOfflineLease(Lease offlineLease) throws SignatureException {
    log.debug("validating offline lease: {}", offlineLease);
    // Validity must end strictly after now. The signature is checked only for unexpired leases.
    if(offlineLease.getValidUntil().after(GregorianCalendar.getInstance())) {
      offlineLease.verify(leaseVerifier);
      return offlineLease;
    } else {
      log.debug("Offline lease expired, switching to online");
      return null;
    }
  }

  /**
   * The signature is verified before reserveSeat, so a lease that fails verification never
   * reserves a seat. A failing reservation discards the lease by throwing.
   */
  private Lease requestOnlineLease(boolean checkConnection) throws LicenseServerException, IOException, SignatureException {
    if (checkConnection){
      log.debug("validating connection");
      licenseClient.checkConnection();
    }

    log.debug("acquiring online lease");
    Lease lease = licenseClient.acquireOnlineLease();
    lease.verify(leaseVerifier);

    licenseClient.reserveSeat();

    log.debug("online lease acquired successfully");
    return lease;
  }

  private void startSeatReservation() {
    log.debug("starting seat reservation thread");
    // The initial delay equals the period, so with the one-hour default the first renewal runs an
    // hour after construction. The online request has already reserved the first seat.
    this.reservationTask = executorService.getExecutor().scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        reserveSeat();
      }
    }, reservationPeriod, reservationPeriod, reservationTimeUnit);
  }

  /**
   * Every exception is caught because a scheduleAtFixedRate task that throws gets no further runs.
   * Failures only set the license comment and leave validUntil unchanged, so the license stays
   * valid until the last renewed deadline.
   */
  final void reserveSeat() {
    try {
      if (currentLease == null) {
        // reserve a seat for the license server we got from the existing license info
        log.debug("reserving managed seat");
        licenseClient.reserveSeat();

        // Example: a reservation at 10:00 gives validUntil 12:01. With hourly runs, one failed
        // renewal at 11:00 still leaves the license valid until the 12:00 run.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 2); // 2 hrs ahead
        cal.add(Calendar.MINUTE, 1); // 1 minute ahead
        license.setValidUntil(cal);

        license.setComment(""); // clear error
      }
    } catch (LicenseServerException licenseServerException) {
      license.setComment(licenseServerException.getErrorMessage());
    } catch (UnknownHostException unknownHostException) { // license server unreachable
      log.warn("Error talking to the License Server", unknownHostException);
      license.setComment("Unknown Host");
    } catch (IOException ioe) {
      log.error("Error talking to the License Server", ioe);
      license.setComment(ErrorFormatter.shortenErrorMessage(ioe.getMessage()));
    } catch (Exception e) {
      license.setComment("Failed to reserve seat");
      log.error("Failed to reserve seat. Licensing will be disabled when existing lease expires");
    }
  }

  /**
   * A new ObjectMapper serializes the info under the key licServerLicenseInfo, replacing any
   * earlier value. A JSON failure is only logged and leaves the stored value as it was.
   */
  private void storeLicenseInfo(LicenseServerInfo licenseInfo) {
    try {
      String jsonLicenseInfo = new ObjectMapper().writeValueAsString(licenseInfo);
      preferences.putString("licServerLicenseInfo", jsonLicenseInfo);
    } catch (JsonProcessingException e) {
      log.error("Failed to convert license info to JSON", e);
    }
  }
}
