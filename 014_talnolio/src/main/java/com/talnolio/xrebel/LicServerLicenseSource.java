/*
 * Obtains a managed license for one user from a license server and keeps it current. Construction
 * first tries a saved offline lease, used if it is unexpired and correctly signed, and otherwise
 * gets an online lease checked against the configured signer. The result becomes either an ACTIVE
 * License or a REJECTED one carrying an error, and a valid one gets an hourly updateLease.
 * acquireLease and returnLease switch between holding an offline lease and online mode, saving the
 * server info as JSON in preferences. When a response sets migrationNeeded, calls move to a new
 * client built from the activate URL, and the outcome is reported to the old client.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonProcessingException;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.conn.ConnectTimeoutException;
import com.talnolio.xrebel.bundled.org.apache.http.conn.HttpHostConnectException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;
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

public class LicServerLicenseSource implements LicenseSource {
  private static final Logger LOG= LoggerFactory.getLogger("LicenseSourceLicServer");

  private final LicenseSettings config;
  private final LicenseSigner serverSettings;
  private final LicenseServerApiFactory leaseClientFactory;
  private final PreferencesBridge preferences;
  private final EventSink eventSink;
  /**
   * The single License handed out; acquireLease, returnLease and updateLease change it in place,
   * so holders of the reference see every update.
   */
  private final License license;
  /**
   * Failure from the construction-time fetch, or null on success; only the activation constructor
   * reads it, to classify the failure.
   */
  private final Exception initError;
  private LicenseServerInfo serverInfo;
  private LicenseServerApi leaseClient;
  /**
   * Non-null only while an offline lease is held; while it is set, updateLease makes no server
   * call.
   */
  private volatile License2 lease;
  private final XRebelExecutorService executor;
  /**
   * Null when no updates were scheduled; reload cancels it.
   */
  private volatile ScheduledFuture<?> leaseUpdateTask;

  public LicServerLicenseSource(
      LicenseSettings configSettings,
      LicenseServerConfig sourceConfig,
      LicenseServerApiFactory leaseClientFactory,
      XRebelExecutorService executor,
      EventSink eventSink,
      LicenseServerInfo serverInfo)
  {
    // Unlike the activation constructor, this one does not throw when the license comes back
    // rejected; the caller finds out through getLicense().isValid().
    this(configSettings, sourceConfig, leaseClientFactory, serverInfo, configSettings.getPreferences(), executor, eventSink);
  }

  public LicServerLicenseSource(
      LicenseSettings configSettings,
      LicenseServerConfig sourceConfig,
      LicenseServerApiFactory leaseClientFactory,
      XRebelExecutorService executor,
      EventSink eventSink,
      String licenseServerUrl,
      String userId) throws LicenseActivationException
  {
    this(configSettings, sourceConfig, leaseClientFactory, new LicenseServerInfo(licenseServerUrl, userId), configSettings.getPreferences(), executor, eventSink);

    // Activation fails with the error type mapped from initError whenever the fetched license is
    // invalid; server info is saved only on success.
    if (!license.isValid()) {
      throw new LicenseException(license.getMessage(), toActivationError(initError));
    } else {
      LOG.info("activation succeeded");
      this.saveServerInfo(new LicenseServerInfo(licenseServerUrl, userId));
    }
  }

  private LicServerLicenseSource(
      LicenseSettings configSettings,
      LicenseServerConfig sourceConfig,
      LicenseServerApiFactory leaseClientFactory,
      LicenseServerInfo serverInfo,
      PreferencesBridge preferences,
      XRebelExecutorService executor,
      EventSink eventSink)
  {
    LOG.debug("new LicenseSourceLicServer: {}, {}", sourceConfig, serverInfo);
    this.config = configSettings;
    this.leaseClientFactory = leaseClientFactory;
    this.leaseClient = leaseClientFactory.createApi(serverInfo.licenseServerUrl, serverInfo.userId);
    this.serverSettings = sourceConfig.getSigner();
    this.preferences = preferences;
    this.executor = executor;
    this.eventSink = eventSink;
    this.serverInfo = serverInfo;
    // fetchLicense turns signature, server and I/O failures into a rejected license paired with
    // their cause, so the constructor does not throw for these.
    Pair<License, Exception> result = this.fetchLicense(this.serverInfo);
    this.license = (License) result.left;
    this.initError = (Exception) result.right;
    LOG.debug(String.valueOf(this.license));
    // Must run after license is assigned, because scheduling depends on whether it is valid.
    this.scheduleLeaseUpdates();
  }

  private void scheduleLeaseUpdates() {
    // Rejected licenses, and sources built without an executor, get no background updates.
    if (this.license.isValid() && this.executor != null) {
      LOG.debug("starting lease update thread");
      this.leaseUpdateTask = this.executor.getScheduledExecutor().scheduleAtFixedRate(new Runnable() {

        @Override
        public void run() {
          LicServerLicenseSource.this.updateLease();
        }
      }, 1L, 1L, TimeUnit.HOURS);
    }
  }

  /**
   * Any IOException, which includes UnknownHostException, maps to URL_INVALID. Server codes for
   * bad credentials or subnet map to URL_INVALID, and codes for a bad email, a bad email domain or
   * a blocked user map to EMAIL_REQUIRED. Everything else, including a null error or a signature
   * failure, gives null.
   */
  private LicenseActivationException.ErrorType toActivationError(Exception x) {
    if (!(x instanceof UnknownHostException) && !(x instanceof IOException)) {
      if (x instanceof LicenseServerException) {
        ActivationResult result = ActivationResult.fromName(((LicenseServerException) x).statusCode);
        switch (result) {
          case INVALID_CREDENTIALS:
          case INVALID_SUBNET:
            return LicenseActivationException.ErrorType.URL_INVALID;
          case INVALID_EMAIL:
          case INVALID_EMAIL_DOMAIN:
          case REBEL_USER_BLOCKED:
            return LicenseActivationException.ErrorType.EMAIL_REQUIRED;
          default:
            return null;
        }
      } else {
        return null;
      }
    } else {
      return LicenseActivationException.ErrorType.URL_INVALID;
    }
  }

  @Override
  public License getLicense() {
    return this.license;
  }

  @Override
  public LicenseType2 getType() {
    return LicenseType2.LICSERVER;
  }

  @Override
  public void reload() {
    if (this.leaseUpdateTask != null) {
      // cancel(true) interrupts a run in progress; the license keeps its current state and no new
      // task is scheduled.
      this.leaseUpdateTask.cancel(true);
    }

  }

  /**
   * Requests a lease for appId, migrating first if the server asks, and copies its dates and
   * details into the shared license. The lease is saved as offlineLease in the server info, so a
   * later construction can use it without contacting the server while it is unexpired.
   */
  public License acquireLease(int appId) throws LicenseException {
    try {
      this.lease = this.requestLease(appId);
      this.applyLease(this.lease, this.license);
      this.saveServerInfo(new LicenseServerInfo(this.serverInfo.licenseServerUrl, this.serverInfo.userId, this.lease));
      return this.license;
    } catch (LicenseServerException x) {
      throw new LicenseException(x.getDisplayMessage());
    } catch (IOException e) {
      throw new LicenseException(e.getMessage());
    }
  }

  public License returnLease() throws LicenseException {
    try {
      // Order matters: the lease is released and cleared first, so updateLease then contacts the
      // server and resets validity. The info is saved without an offline lease.
      this.releaseLeaseOnServer();
      this.license.setOffline(false);
      this.updateLease();
      this.saveServerInfo(new LicenseServerInfo(this.serverInfo.licenseServerUrl, this.serverInfo.userId));
      return this.license;
    } catch (LicenseServerException x) {
      throw new LicenseException(x.getDisplayMessage());
    } catch (IOException e) {
      throw new LicenseException(e.getMessage());
    }
  }

  /**
   * Does nothing when no lease is held; the field is cleared only after the server call succeeds,
   * so a failed release keeps it.
   */
  private synchronized void releaseLeaseOnServer() throws LicenseServerException, IOException {
    if (this.lease != null) {
      this.leaseClient.releaseLease(this.lease.id);
      this.lease = null;
    }

  }

  private Pair<License, Exception> fetchLicense(LicenseServerInfo serverInfo) {
    try {
      License2 t = this.obtainLease(serverInfo);
      if (t.isOffline()) {
        // Only offline leases are kept in the field; with an online lease it stays null, so the
        // hourly update keeps polling the server.
        this.lease = t;
      }

      return new Pair<>(this.createValidLicense(t, this.serverInfo), null);
    } catch (SignatureException e) {
      LOG.warn("Failed to validate lease signature", e);
      return new Pair<>(this.createRejected(serverInfo, "Failed to validate lease signature"), e);
    } catch (LicenseServerException x) {
      LOG.warn("Failed to get lease: {}", x.toString());
      return new Pair<>(this.createRejected(serverInfo, x.getDisplayMessage()), x);
    } catch (UnknownHostException e) {
      // These failures log a stack trace only at trace level; connection refusals, handshake
      // failures and other I/O errors always log one.
      logError("Error talking to the License Server", LOG.isTraceEnabled(), e);
      return new Pair<>(this.createRejected(serverInfo, "Host unknown"), e);
    } catch (ConnectTimeoutException e) {
      logError("Error talking to the License Server", LOG.isTraceEnabled(), e);
      String message = String.format("Cannot connect to %s (%s).", new Object[]{e.getHost(), ErrorFormatter.getRootCauseMessage(e)});
      return new Pair<>(this.createRejected(serverInfo, message), e);
    } catch (SocketTimeoutException e) {
      logError("Error talking to the License Server", LOG.isTraceEnabled(), e);
      String message = String.format("Socket timeout (%s).", new Object[]{ErrorFormatter.getRootCauseMessage(e)});
      return new Pair<>(this.createRejected(serverInfo, message), e);
    } catch (HttpHostConnectException e) {
      logError("Error talking to the License Server", true, e);
      String message = String.format("Cannot connect to %s (%s).", new Object[]{e.getHost(), ErrorFormatter.getRootCauseMessage(e)});
      return new Pair<>(this.createRejected(serverInfo, message), e);
    } catch (SSLHandshakeException e) {
      logError("SSL Handshake error while talking to the License Server", true, e);
      String message = ErrorFormatter.getRootCauseMessage(e);
      // A null root cause becomes a generic certificate message, and the known missing-trust-path
      // text becomes a request to check the certificate; any other message passes through
      // unchanged.
      if (message == null) {
        message = "Invalid HTTPS certificate";
      } else if (message.equals("unable to find valid certification path to requested target")) {
        message = "While connecting to license server, we encountered a problem with HTTPS certificate. Please check that the certificate is valid.";
      }

      return new Pair<>(this.createRejected(serverInfo, message), e);
    } catch (IOException e) {
      logError("Error talking to the License Server", true, e);
      return new Pair<>(this.createRejected(serverInfo, ErrorFormatter.shortenErrorMessage(e.getMessage())), e);
    }
  }

  /**
   * With verbose set the whole exception is logged; otherwise only its class name and message.
   */
  private static void logError(String msg, boolean verbose, IOException x) {
    if (verbose) {
      LOG.warn(msg, x);
    } else {
      LOG.warn(msg + ": {}: {}", x.getClass().getName(), x.getMessage());
    }

  }

  private License createValidLicense(License2 t, LicenseServerInfo serverInfo) {
    LOG.debug("createValidLicense: {}", t);
    License l = new License();
    l.setUserId(serverInfo.userId);
    l.setEmail(serverInfo.userId);
    l.setServerUrl(serverInfo.licenseServerUrl);
    this.applyLease(t, l);
    return l;
  }

  private void applyLease(License2 t, License l) {
    this.fillLicense(t, l, this.licenseTypeOf(t));
  }

  /**
   * Always marks the license MANAGED and ACTIVE, overwriting an earlier rejection status; expiry
   * is derived from the validity dates just copied.
   */
  private void fillLicense(License2 t, License l, License.Origin origin) {
    l.setType(LicenseType.MANAGED);
    l.setStatus(License.LicenseStatus.ACTIVE);
    l.setValidFrom(t.getValidFromDate());
    l.setValidUntil(t.getValidUntilDate());
    l.setSeatPoolType(t.seatPoolType);
    l.setOrganization(t.company);
    l.setCompany(t.company);
    l.setOrderId(t.orderId);
    l.setZeroIds(t.zeroIds);
    l.setOffline(t.isOffline());
    l.setSource(origin);
    l.setExpiry(ExpiryCalculator.calculate(l.getValidFrom(), l.getValidUntil()));
  }

  private License createRejected(LicenseServerInfo serverInfo, String errorMessage) {
    // No lease was obtained here, so the origin comes from the saved offline lease, which falls
    // back to LS when there is none.
    return this.createRejectedLicense(serverInfo, errorMessage, this.licenseTypeOf(serverInfo.offlineLease));
  }

  // leases issued by the "CLS" server come from ZTLM, all others from a license server
  private License.Origin licenseTypeOf(License2 offlineLease) {
    return offlineLease != null && "CLS".equalsIgnoreCase(offlineLease.serverGuid)?License.Origin.ZTLM:License.Origin.LS;
  }

  private License createRejectedLicense(LicenseServerInfo serverInfo, String errorMessage, License.Origin origin) {
    License l = new License();
    l.setType(LicenseType.MANAGED);
    l.setStatus(License.LicenseStatus.REJECTED);
    l.setError(errorMessage);
    l.setUserId(serverInfo.userId);
    l.setEmail(serverInfo.userId);
    l.setServerUrl(serverInfo.licenseServerUrl);
    l.setSource(origin);
    return l;
  }

  private License2 obtainLease(LicenseServerInfo serverInfo) throws LicenseServerException, IOException, SignatureException {
    License2 t = null;
    // The saved offline lease is tried first. If it has expired the result is null and an online
    // lease is fetched instead; a bad signature throws SignatureException and gives no online
    // fallback.
    if (serverInfo.offlineLease != null) {
      t = this.validateOfflineLease(serverInfo.offlineLease);
    }

    if (t == null) {
      t = this.fetchOnlineLease();
    }

    return t;
  }

  private License2 validateOfflineLease(License2 offlineLease) throws SignatureException {
    LOG.debug("validating offline lease: {}", offlineLease);
    // A lease whose end date is now or already past counts as expired.
    if (offlineLease.getValidUntilDate().after(GregorianCalendar.getInstance())) {
      offlineLease.verify(this.serverSettings);
      return offlineLease;
    } else {
      LOG.debug("Offline lease expired, switching to online");
      return null;
    }
  }

  final License2 fetchOnlineLease() throws LicenseServerException, IOException, SignatureException {
    LOG.debug("acquiring online lease");
    License2 t = this.requestOnlineLease();
    // requestOnlineLease cannot throw SignatureException, so any signature failure this method
    // declares comes from this check.
    t.verify(this.serverSettings);
    LOG.debug("online lease acquired successfully");
    return t;
  }

  private void updateLease() {
    try {
      // While an offline lease is held, nothing is requested and validity stays at that lease's
      // own dates.
      if (this.lease == null) {
        LOG.debug("updating lease");
        // The returned lease is discarded; only the success of the call matters here.
        this.requestOnlineLease();
        // extend validity by two hours and one minute from now
        Calendar setTimeLimitNow = Calendar.getInstance();
        // Fields 10 and 12 are Calendar.HOUR and Calendar.MINUTE. For example, a run at 10:00 sets
        // validUntil to 12:01, which is past the next hourly run at 11:00.
        setTimeLimitNow.add(10, 2);
        setTimeLimitNow.add(12, 1);
        this.license.setValidUntil(setTimeLimitNow);
        // A successful update clears any error left by an earlier failure.
        this.license.setError("");
      }
    } catch (LicenseServerException x) {
      this.license.setError(x.getDisplayMessage());
    } catch (UnknownHostException e) {
      LOG.warn("Error talking to the License Server", e);
      this.license.setError("Unknown Host");
    } catch (IOException e) {
      LOG.warn("Error talking to the License Server", e);
      this.license.setError(ErrorFormatter.shortenErrorMessage(e.getMessage()));
    } catch (Exception e) {
      this.license.setError("Failed to reserve seat");
      LOG.warn("Failed to reserve seat. Licensing will be disabled when existing lease expires");
    }

  }

  private void saveServerInfo(LicenseServerInfo info) {
    // The in-memory info changes even if the JSON conversion below fails; that failure is only
    // logged.
    this.serverInfo = info;

    try {
      this.preferences.setString("licServerLicenseInfo", (new ObjectMapper()).writeValueAsString(info));
    } catch (JsonProcessingException e) {
      LOG.error("Failed to convert license info to JSON", e);
    }

  }

  /**
   * On success this reports success to the old client, adopts the new client and saves the new
   * lease as the offline lease. On any failure it reports the error to the old client and returns
   * null, so the caller keeps the original lease.
   */
  private License2 migrateLease(int appId) {
    String newServerUrl = this.getServerKey();
    LicenseServerApi newClient = this.leaseClientFactory.createApi(newServerUrl, this.serverInfo.userId);

    try {
      License2 t = newClient.getLicenseById(appId);
      this.leaseClient.reportStatus(true, null);
      this.leaseClient = newClient;
      this.saveServerInfo(new LicenseServerInfo(newServerUrl, this.serverInfo.userId, t));
      if (this.license != null) {
        this.license.setServerUrl(this.serverInfo.licenseServerUrl);
      }

      this.sendMigratedEvent();
      return t;
    } catch (Exception e) {
      LOG.error("Error talking to the License Server", e);

      try {
        this.leaseClient.reportStatus(false, e.getClass().getName() + " " + e.getMessage());
      } catch (Exception reportError) {
        LOG.error("Error talking to the License Server", reportError);
      }

      return null;
    }
  }

  /**
   * Same as migrateLease but for the online request; the saved info has no offline lease.
   */
  private License2 fetchMigratedLease() {
    String newServerUrl = this.getServerKey();
    LicenseServerApi newClient = this.leaseClientFactory.createApi(newServerUrl, this.serverInfo.userId);

    try {
      License2 t = newClient.getLicense();
      this.leaseClient.reportStatus(true, null);
      this.leaseClient = newClient;
      this.saveServerInfo(new LicenseServerInfo(newServerUrl, this.serverInfo.userId));
      if (this.license != null) {
        this.license.setServerUrl(this.serverInfo.licenseServerUrl);
      }

      this.sendMigratedEvent();
      return t;
    } catch (Exception e) {
      LOG.error("Error talking to the License Server", e);

      try {
        this.leaseClient.reportStatus(false, e.getClass().getName() + " " + e.getMessage());
      } catch (Exception reportError) {
        LOG.error("Error talking to the License Server", reportError);
      }

      return null;
    }
  }

  /**
   * Synchronized on this, like requestLease and releaseLeaseOnServer, so a client swap during
   * migration does not interleave with other server calls.
   */
  private synchronized License2 requestOnlineLease() throws LicenseServerException, IOException {
    License2 result = this.leaseClient.getLicense();
    // If migration fails, the lease from the old server is returned as is.
    if (result.migrationNeeded) {
      License2 m = this.fetchMigratedLease();
      if (m != null) {
        result = m;
      }
    }

    return result;
  }

  private synchronized License2 requestLease(int appId) throws LicenseServerException, IOException {
    License2 result = this.leaseClient.getLicenseById(appId);
    if (result.migrationNeeded) {
      License2 m = this.migrateLease(appId);
      if (m != null) {
        result = m;
      }
    }

    return result;
  }

  private void sendMigratedEvent() {
    this.eventSink.send(new LicenseEvent(MixpanelEventType.TRACKSET, MixpanelEventName.MIGRATED_TO_ZTLM, null, true));
  }

  /**
   * Builds the migration target from the configured activate URL and a segment taken from the
   * current server URL.
   */
  private String getServerKey() {
    String segment = UrlUtils.getLastSegment(this.serverInfo.licenseServerUrl);
    String server = UrlUtils.joinPaths(this.config.getActivateUrl(), segment);
    return server;
  }
}
