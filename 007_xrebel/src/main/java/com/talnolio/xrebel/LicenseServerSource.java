/*
 * Supplies a managed license backed by a license server lease. Construction builds the license
 * once: an unexpired, signature-checked offline lease from the request is used first, and
 * otherwise an online lease is fetched, verified and a seat reserved. Any failure yields a
 * REJECTED license with a readable comment, kept together with the exception that caused it. When
 * the license is active and an executor is given, a fixed-rate task keeps re-reserving the seat
 * and pushing validUntil forward while no offline lease is held. activate and deactivate switch
 * between offline and online leases on the same License object and persist the request to
 * preferences.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonProcessingException;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ConnectTimeoutException;
import com.talnolio.xrebel.bundled.org.apache.http.conn.HttpHostConnectException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelEnvironment;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseType;
import com.talnolio.xrebel.licensing.LicenseActivationException;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.licensing.LicenseValidator;
import com.talnolio.xrebel.preferences.PreferencesBridge;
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

public class LicenseServerSource implements LicenseSource {

  private static final Logger log = LoggerFactory.getLogger("LicenseSourceLicServer");

  private final RsaSignatureUtil leaseValidator;

  private final LicenseServerApi client;

  private final PreferencesBridge preferences;

  private final License license;

  /**
   * Exception that made construction produce a rejected license, null on success; toErrorKind maps
   * it to an error code.
   */
  private final Exception initError;

  private final LicenseRequest request;

  /**
   * Holds only an offline lease, since online leases are never stored here, so null means online
   * mode and makes reserveSeat contact the server. Volatile because the scheduled task reads it
   * while activate and deactivate write it.
   */
  private volatile Lease lease;

  /**
   * Period of the seat reservation task; both public constructors pass one hour.
   */
  private final int reservationPeriod;

  private final TimeUnit reservationUnit;

  private final XRebelExecutorService executorService;

  /**
   * Handle of the fixed-rate reservation task, null until startSeatReservation runs; reload
   * cancels it.
   */
  private volatile ScheduledFuture<?> reservationTask;

  /**
   * Plain start-up path: no connection check, and a failed lease only yields a rejected license
   * without throwing.
   */
  public LicenseServerSource(RebelEnvironment rebelEnvironment, LicenseServerConfig config, XRebelExecutorService executorService, LicenseRequest licenseRequest) {
    this(config, licenseRequest, rebelEnvironment.getPreferences(), executorService, false, 1, TimeUnit.HOURS);
  }

  /**
   * Activation path: validates the connection before leasing, throws if the resulting license is
   * not active, and only then saves the server URL and user id to preferences.
   */
  public LicenseServerSource(RebelEnvironment rebelEnvironment, LicenseServerConfig config, XRebelExecutorService executorService, String licenseServerUrl, String userId) throws LicenseActivationException {
    this(config,
        new LicenseRequest(licenseServerUrl, userId),
        rebelEnvironment.getPreferences(),
        executorService,
        true, 1, TimeUnit.HOURS);

    if (!license.isActive()) {
      throw new LicenseActivationException(license.getComment(), toErrorKind(initError));
    }

    log.info("activation succeeded");
    saveLicenseInfo(new LicenseRequest(licenseServerUrl, userId));
  }

  /**
   * Any I/O failure, including an unknown host, and server answers about credentials or subnet
   * give URL_INVALID. Email and blocked-user answers give EMAIL_REQUIRED. Everything else,
   * including a null error, gives null.
   */
  private LicenseException.ErrorCode toErrorKind(Exception e) {
    if (e instanceof UnknownHostException || e instanceof IOException) {
      return LicenseException.ErrorCode.URL_INVALID;
    }

    if (e instanceof LicenseServerException) {
      LicenseServerException e2 = (LicenseServerException)e;
      ActivationResult fault = ActivationResult.fromName(e2.statusCode);
      switch (fault) {
        case INVALID_CREDENTIALS:
        case INVALID_SUBNET:
          return LicenseException.ErrorCode.URL_INVALID;

        case INVALID_EMAIL:
        case REBEL_USER_BLOCKED:
          return LicenseException.ErrorCode.EMAIL_REQUIRED;
      }
    }

    return null;
  }

  @Override
  public License getLicense() {
    return license;
  }

  @Override
  public LicenseType2 getType() {
    return LicenseType2.LICSERVER;
  }

  @Override
  public void reload() {
    // Stops the periodic seat reservation, interrupting a run in progress; license and lease are
    // not touched.
    if (reservationTask != null) reservationTask.cancel(true);
  }

  /**
   * Replaces the online seat with an offline lease of the given duration, updates the existing
   * License in place and saves the request together with the lease. Server errors surface as their
   * display message, other I/O errors as their message.
   */
  public License activate(int duration) throws LicenseActivationException {
    try {
      lease = client.leaseOffline(duration);
      applyLease(license, lease);
      saveLicenseInfo(new LicenseRequest(request.licenseServerUrl, request.userId, lease));
      return license;
    }
    catch (LicenseServerException e) {
      throw new LicenseActivationException(e.getDisplayMessage());
    } catch (IOException e) {
      throw new LicenseActivationException(e.getMessage());
    }
  }

  /**
   * Returns to online mode: deletes the held offline lease on the server, then clears it so
   * reserveSeat contacts the server and extends validUntil, then saves the request without a
   * lease. If deleteLease throws, lease stays set and none of the later steps run.
   */
  public License deactivate() throws LicenseActivationException {
    try {
      if (lease != null) {
        client.deleteLease(lease.id);
        lease = null;
      }
      license.setOffline(false);
      reserveSeat();
      saveLicenseInfo(new LicenseRequest(request.licenseServerUrl, request.userId));
      return license;
    }
    catch (LicenseServerException e) {
      throw new LicenseActivationException(e.getDisplayMessage());
    } catch (IOException e) {
      throw new LicenseActivationException(e.getMessage());
    }
  }

  /**
   * Client and signature checker come from config; createLicense then runs once, and its result
   * stays final for this object.
   */
  private LicenseServerSource(LicenseServerConfig config, LicenseRequest request, PreferencesBridge preferences, XRebelExecutorService executorService, boolean activationAttempt, int resPeriod, TimeUnit resUnit) {
    log.debug("new LicenseSourceLicServer: {}, {}", config, request);
    this.client = config.createApi(request.licenseServerUrl, request.userId);
    this.leaseValidator = config.createSignatureUtil();
    this.preferences = preferences;
    this.executorService = executorService;
    this.reservationPeriod = resPeriod;
    this.reservationUnit = resUnit;
    this.request = request;

    // Never throws; any failure is carried in init.right alongside a rejected license.
    Pair<License, Exception> init = createLicense(request, activationAttempt);
    this.license = init.left;
    this.initError = init.right;

    log.debug(String.valueOf(license));
    // Reservation starts only for an active license and when an executor exists; its first run
    // comes one full period after construction.
    if (license.isActive() && executorService != null) startSeatReservation();
  }

  /**
   * Each expected failure becomes a REJECTED license whose comment is shown to the user, returned
   * together with the exception; a valid lease gives an ACTIVE license.
   */
  private Pair<License, Exception> createLicense(LicenseRequest request, boolean activationAttempt) {
    try {
      Lease lease = obtainLease(request, activationAttempt);

      // Only offline leases are kept, which makes reserveSeat skip server calls until the lease is
      // cleared.
      if (lease.isOffline()) {
        this.lease = lease;
      }

      return new Pair<>(createValidLicense(lease, request), null);
    }
    catch (SignatureException e) {
      log.error("Failed to validate lease signature", e);
      return new Pair<License, Exception>(createRejectedLicense(request, "Failed to validate lease signature"), e);
    }
    catch (LicenseServerException e) {
      log.error("Failed to get lease: {}", e.toString());
      return new Pair<License, Exception>(createRejectedLicense(request, e.getDisplayMessage()), e);
    }
    catch (UnknownHostException e) {
      logWarning("Error talking to the License Server", e);
      return new Pair<License, Exception>(createRejectedLicense(request, "Host unknown"), e);
    }
    catch (ConnectTimeoutException e) {
      logWarning("Error talking to the License Server", e);
      String msg = String.format("Cannot connect to %s (%s).", e.getHost(), ErrorFormatter.getRootCauseMessage(e));
      return new Pair<>(createRejectedLicense(request, msg), e);
    }
    catch (SocketTimeoutException e) {
      logWarning("Error talking to the License Server", e);
      String msg = String.format("Socket timeout (%s).", ErrorFormatter.getRootCauseMessage(e));
      return new Pair<>(createRejectedLicense(request, msg), e);
    }
    catch (HttpHostConnectException e) {
      logWarning("Error talking to the License Server", e);
      String msg = String.format("Cannot connect to %s (%s).", e.getHost(), ErrorFormatter.getRootCauseMessage(e));
      return new Pair<>(createRejectedLicense(request, msg), e);
    }
    catch (SSLHandshakeException e) {
      logWarning("SSL Handshake error while talking to the License Server", e);
      String msg = ErrorFormatter.getRootCauseMessage(e);
      if (msg == null) {
        msg = "Invalid HTTPS certificate";
      }
      else if (msg.equals("unable to find valid certification path to requested target")) {
        msg = "While connecting to license server, we encountered a problem with HTTPS certificate. Please check that the certificate is valid.";
      }
      return new Pair<>(createRejectedLicense(request, msg), e);
    }
    catch (IOException e) {
      logWarning("Error talking to the License Server", e);
      return new Pair<>(createRejectedLicense(request, ErrorFormatter.shortenErrorMessage(e.getMessage())), e);
    }
  }

  /**
   * Logs the full stack trace only at trace level, otherwise one line with the exception class and
   * message.
   */
  private static void logWarning(String _msg, IOException e) {
    if (log.isTraceEnabled()) {
      log.warn(_msg, e);
    } else {
      log.warn(_msg + ": {}: {}", e.getClass().getName(), e.getMessage());
    }
  }

  /**
   * The user id serves as both uid and email.
   */
  private License createValidLicense(Lease lease, LicenseRequest request) {
    log.debug("createValidLicense: {}", lease);
    License license = new License();
    license.setUid(request.userId);
    license.setEmail(request.userId);
    license.setLicenseServerUrl(request.licenseServerUrl);

    applyLease(license, lease);
    return license;
  }

  /**
   * Used both for new licenses and, from activate, to overwrite the existing license in place; the
   * offline flag follows the lease.
   */
  private void applyLease(License license, Lease lease) {
    license.setLicenseType(LicenseType.MANAGED);
    license.setStatus(License.LicenseStatus.ACTIVE);
    license.setValidFrom(lease.getValidFrom());
    license.setValidUntil(lease.getValidUntil());
    license.setName(lease.company);
    license.setOrganization(lease.company);
    license.setOrderId(lease.orderId);
    license.setZeroIds(lease.zeroIds);
    license.setOffline(lease.isOffline());
    new LicenseValidator().isValid(license);
  }

  /**
   * REJECTED license carrying only identity and the message; no validity dates are set.
   */
  private License createRejectedLicense(LicenseRequest request, String msg) {
    License license = new License();
    license.setLicenseType(LicenseType.MANAGED);
    license.setStatus(License.LicenseStatus.REJECTED);
    license.setComment(msg);
    license.setUid(request.userId);
    license.setEmail(request.userId);
    license.setLicenseServerUrl(request.licenseServerUrl);
    return license;
  }

  /**
   * Offline lease first: an expired one yields null and falls through to the online path, while a
   * signature failure throws instead.
   */
  private Lease obtainLease(LicenseRequest request, boolean activationAttempt) throws LicenseServerException, IOException, SignatureException {
    Lease lease = null;

    if (request.offlineLease != null) {
      lease = validateOfflineLease(request.offlineLease);
    }

    if (lease == null) {
      lease = acquireOnlineLease(activationAttempt);
    }

    return lease;
  }

  private Lease validateOfflineLease(Lease lease) throws SignatureException {
    log.debug("validating offline lease: {}", lease);
    // Compared against the current time, so an offline lease at or past its end is ignored without
    // being verified.
    if (lease.getValidUntil().after(GregorianCalendar.getInstance())) {
      lease.verify(leaseValidator);
      return lease;
    }

    log.debug("Offline lease expired, switching to online");
    return null;
  }

  /**
   * The connection check runs only on activation. The lease is verified before a seat is reserved,
   * so a lease that fails verification never reserves a seat.
   */
  private Lease acquireOnlineLease(boolean activationAttempt) throws LicenseServerException, IOException, SignatureException {
    if (activationAttempt) {
      log.debug("validating connection");
      client.validateConnection();
    }
    log.debug("acquiring online lease");
    Lease lease = client.lease();
    lease.verify(leaseValidator);
    client.reserveSeat();
    log.debug("online lease acquired successfully");
    return lease;
  }

  /**
   * Runs reserveSeat every reservationPeriod units on the injected executor, with the first run
   * one period from now.
   */
  private void startSeatReservation() {
    log.debug("starting seat reservation thread");
    reservationTask = executorService.getExecutor().scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        reserveSeat();
      }
    }, reservationPeriod, reservationPeriod, reservationUnit);
  }

  /**
   * Refreshes the online seat: each success sets validUntil to now plus 2 hours 1 minute and
   * clears the comment. With the hourly schedule, a reservation at 10:00 gives 12:01 and the 11:00
   * run moves it to 13:01, so one missed run still leaves the license valid. A failure only sets
   * the comment and leaves validUntil at the last extension. Does nothing while an offline lease
   * is held.
   */
  final void reserveSeat() {
    try {
      if (lease == null) {
        log.debug("reserving managed seat");
        client.reserveSeat();
        Calendar validUntil = Calendar.getInstance();
        validUntil.add(Calendar.HOUR, 2);
        validUntil.add(Calendar.MINUTE, 1);
        license.setValidUntil(validUntil);
        license.setComment("");
      }
    }
    catch (LicenseServerException e) {
      license.setComment(e.getDisplayMessage());
    }
    catch (UnknownHostException e) {
      log.warn("Error talking to the License Server", e);
      license.setComment("Unknown Host");
    }
    catch (IOException e) {
      log.error("Error talking to the License Server", e);
      license.setComment(ErrorFormatter.shortenErrorMessage(e.getMessage()));
    }
    catch (Exception e) {
      license.setComment("Failed to reserve seat");
      log.error("Failed to reserve seat. Licensing will be disabled when existing lease expires");
    }
  }

  /**
   * Stored as JSON under licServerLicenseInfo; a serialization failure is logged and the stored
   * value is left unchanged.
   */
  private void saveLicenseInfo(final LicenseRequest info) {
    try {
      preferences.putString("licServerLicenseInfo", new ObjectMapper().writeValueAsString(info));
    }
    catch (JsonProcessingException e) {
      log.error("Failed to convert license info to JSON", e);
    }
  }
}
