/*
 * Keeps the current LicenseSource in one volatile field and answers license queries from it,
 * recomputing the status from the validity dates on each read. start must run before anything that
 * reads the field: it runs auto-activation, asks the finder for a source, reports license switches
 * and first installs, and logs a console banner and the configuration. The activate methods all
 * funnel into activate4, which asks the finder for a new source, records the install and swaps the
 * field. Install state and the stored license UID are kept in the settings' preferences under
 * "installed" and "licenseUid".
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.LicenseSourceKind;
import com.talnolio.xrebel.LicenseStore;
import com.talnolio.xrebel.TimeTracker;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.InstallEventListener;
import com.talnolio.xrebel.AutoActivation;
import com.talnolio.xrebel.BannerFactory;
import com.talnolio.xrebel.LicenseSettings;
import com.talnolio.xrebel.LicenseSource;
import com.talnolio.xrebel.LicenseSourceFinder;
import com.talnolio.xrebel.LicenseType2;
import com.talnolio.xrebel.licensing.License.LicenseStatus;
import com.talnolio.xrebel.licensing.LicenseException.ErrorCode;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.LicenseServerSource;
import com.talnolio.xrebel.LicenseLoader;
import com.talnolio.xrebel.util.CalendarUtil;

import java.util.Base64;
import java.util.Calendar;

@Singleton
public class LicenseManagerImpl implements LicenseManager2 {

    private static Logger LOG = LoggerFactory.getLogger("Licensing");

    private final LicenseSourceFinder sourceLoader;
    private final LicenseSettings preferences;
    private final GuidProvider uidProvider;
    private final LicenseTrialSource expiryProvider;
    private final InstallEventListener installationEventSender;
    private final LicenseStore licenseRecorder;
    private final TimeTracker timeTracker;
    private final AutoActivation activationConfig;

    /**
     * Null until start assigns it, so methods that read it, such as getLicense, refresh and the
     * lease methods, throw NullPointerException if called earlier. It is volatile so that a source
     * swapped in by activate4 is seen by readers on other threads.
     */
    private volatile LicenseSource licenseSource;

    @Inject
    public LicenseManagerImpl(LicenseSettings preferences,
                                          LicenseStore licenseRecorder,
                                          TimeTracker timeTracker,
                                          LicenseTrialSource expiryProvider,
                                          LicenseSourceFinder sourceLoader,
                                          GuidProvider uidProvider,
                                          InstallEventListener installationEventSender,
                                          AutoActivation activationConfig) {
        this.preferences = preferences;
        this.uidProvider = uidProvider;
        this.expiryProvider = expiryProvider;
        this.sourceLoader = sourceLoader;
        this.installationEventSender = installationEventSender;
        this.licenseRecorder = licenseRecorder;
        this.timeTracker = timeTracker;
        this.activationConfig = activationConfig;
    }

    @Override
    public void start() {
        // Auto-activation runs first; its sharedLicense and licenseMissing fields are only read
        // after this call, when deciding what to report and log.
        activationConfig.activateLicense();

        // find license
        LicenseSource activationLicense = sourceLoader.createSource();
        // The field must be set before getLicense below, which reads it.
        licenseSource = activationLicense;

        // get license
        License pickedLicense = getLicense();


        handleLicenseSwitch(activationConfig.sharedLicense, pickedLicense);

        if (activationConfig.licenseMissing) {
            logLicenseState(activationConfig.sharedLicense, pickedLicense);
        }

        // Only an active license sets the install flag, reports the server start and seeds the
        // time tracker with its valid-from date in epoch milliseconds; an inactive one still gets
        // the banner and the configuration log.
        if (pickedLicense.isActive()) {
            // a valid license means the agent counts as installed
            migrateInstallFlag();

            licenseRecorder.reportServerStart(pickedLicense);

            // initialize TimeTracker
            timeTracker.setUserInstallDate(pickedLicense.getValidFrom().getTimeInMillis());
        }

        BannerFactory.createBanner(pickedLicense).logBannerToConsole(ConsoleLoggerImpl.getInstance());

        logConfiguration(pickedLicense);
    }

    /**
     * Reports an activation only when the picked license is active and its UID differs from the
     * stored one. Example: on a first start with the install flag set and nothing stored,
     * storeLicenseUid saves the picked UID, so the comparison then matches and nothing is
     * reported.
     */
    private void handleLicenseSwitch(License activationLicense, License pickedLicense) {
        storeLicenseUid(pickedLicense.getUid());

        if (pickedLicense.isActive() && !pickedLicense.getUid().equals(getStoredLicenseUid())) {
            LicenseSourceKind kind = resolveLicenseSource(activationLicense, pickedLicense);

            licenseRecorder.reportLicenseActivated(kind, pickedLicense);
        }
    }

    /**
     * Writes the UID only when none is stored and the install flag is already set, so an existing
     * stored value is never replaced here.
     */
    private void storeLicenseUid(String uid) {
        if (getStoredLicenseUid() == null) {
            if (preferences.isInstalled()) {
                preferences.getPreferences().putString("licenseUid", uid); // store the existing license UID for future
            }
        }
    }

    private String getStoredLicenseUid() {
        return preferences.getPreferences().getString("licenseUid");
    }

    /**
     * Returns bundled when the picked license shares its UID with the auto-activation license,
     * otherwise file. A MANAGED license only adds an error log, because activations through
     * activate4 are reported with kind ui instead.
     */
    private LicenseSourceKind resolveLicenseSource(License activationLicense, License pickedLicense) {
        if ((activationLicense != null)) {
            if (pickedLicense.getUid().equals(activationLicense.getUid())) {
                return LicenseSourceKind.bundled;
            }
        }
        if (pickedLicense.getLicenseType() == LicenseType.MANAGED) {
            LOG.error("Suddenly changed to a license server. Activation with a licserver should have been handled in activate()");
        }
        return LicenseSourceKind.file;
    }

    /**
     * Runs only when auto-activation flagged licenseMissing. The install event is sent only if the
     * auto-activation license exists, is not UNLICENSED and has the picked license's UID; every
     * other case just logs.
     */
    private void logLicenseState(License activationLicense, License pickedLicense) {
        if ((activationLicense != null) && (pickedLicense != null) && (activationLicense.getStatus() != LicenseStatus.UNLICENSED)) {
            if (activationLicense.getUid().equals(pickedLicense.getUid())) {
                LOG.debug("License in use is the same as the activationLicense");
                sendInstallationEvent(pickedLicense);
            } else {
                LOG.debug("Activation license UID:{} , and picked up license UID: {} , are different: ", activationLicense.getUid(), pickedLicense.getUid());
            }
        } else {
            LOG.debug("No licenses found");
        }
    }

    /**
     * Sends the install event only while isInstalled is false, then writes "installed" as "true"
     * to the preferences. Both start and loadLicenseSource reach this path.
     */
    private void sendInstallationEvent(License pickedLicense) {
        if (preferences.isInstalled() == false) {
            LOG.debug("First time installation. Sending installation event");
            installationEventSender.sendInstallEvent(pickedLicense);
            preferences.getPreferences().putString("installed", "true");
        } else {
            LOG.debug("Xrebel has previously been installed. Skipping sending installation event");
        }
    }

    private void migrateInstallFlag() {
        if (!preferences.isInstalled()) {
            LOG.debug("Migration. isInstalled() was false, but license info is valid");
            preferences.getPreferences().putString("installed", "true");
        }
    }

    private void logConfiguration(License pickedLicense) {
        LOG.info("XRebel is running with the following internal licensing configuration:");
        LOG.info("\tLicense status: " + pickedLicense.getStatus().name());
        LOG.info("\tLicense type: " + pickedLicense.getLicenseTypeName());
        LOG.info("\tLicense valid from: " + CalendarUtil.toStringDateOnly(pickedLicense.getValidFrom()));
        LOG.info("\tLicense valid until: " + CalendarUtil.toStringDateOnly(pickedLicense.getValidUntil()));
    }

    @Override
    public boolean isLicensed() {
        return getLicense().isActive();
    }

    @Override
    public final License getLicense() {
        // The status is recomputed from the validity dates on every call and written back into the
        // license object the source returned, so it reflects the current clock rather than the
        // time the license was loaded.
        License license = licenseSource.getLicense();
        license.setStatus(LicenseLoader.getLicenseStatus(license.getValidFrom(), license.getValidUntil()));
        return license;
    }

    /**
     * Shared path for every activation form: the finder builds the new source from the key string.
     * A ManagedLicenseException becomes a MANAGED_LICENSE error and other
     * LicenseActivationExceptions propagate; in both cases the current source stays in place.
     */
    @Override
    public License activate4(String licenseKeyString) throws LicenseActivationException {
        LOG.info("Attempting activation with token");

        LicenseSource newLicenseSource = null;

        try {
            newLicenseSource = loadLicenseSource(licenseKeyString);
        } catch (ManagedLicenseException error) {
            throw new LicenseActivationException(LicenseActivationException.ErrorCode.MANAGED_LICENSE);
        }

        // The outgoing source is reloaded before the swap; the license returned below is read from
        // the new source through getLicense, so its status is freshly computed.
        licenseSource.reload();
        LOG.info("new source: {}", newLicenseSource);
        LOG.info("license: {}", String.valueOf(newLicenseSource.getLicense()));
        licenseSource = newLicenseSource;

        License license = getLicense();
        licenseRecorder.reportLicenseActivated(LicenseSourceKind.ui, license);
        licenseRecorder.reportServerStart(license);

        // Unlike start, which uses the license's valid-from date, an activation here sets the
        // install date to the current time.
        timeTracker.setUserInstallDate(System.currentTimeMillis());

        return license;
    }

    @Override
    public License activate2(byte[] responseBytes) throws LicenseActivationException {
        try {
            return activate4(Base64.getEncoder().encodeToString(responseBytes));
        } catch (LicenseActivationException e) {
            if (e.getErrorCode() == ErrorCode.INVALID_KEY_STRING) {
                throw new LicenseActivationException(ErrorCode.INVALID_FILE, e);
            } else {
                throw e;
            }
        }
    }

    @Override
    public License activate3(String url, String email) throws LicenseActivationException {
        if (isBlank(url)) {
            throw new LicenseActivationException(LicenseActivationException.ErrorCode.URL_REQUIRED);
        }

        if (!isUrl(url)) {
            throw new LicenseActivationException(LicenseActivationException.ErrorCode.URL_INVALID);
        } else if (isBlank(email)) {
            throw new LicenseActivationException(LicenseActivationException.ErrorCode.EMAIL_REQUIRED);
        }

        return activate4(url + " " + email);
    }

    private boolean isBlank(String string) {
        // Null and whitespace-only strings count as blank; for example, three spaces trim to
        // length 0.
        return string == null || string.trim().length() == 0;
    }

    private boolean isUrl(String licenseServer) {
        return licenseServer != null && (licenseServer.startsWith("http://") || licenseServer.startsWith("https://"));
    }

    /**
     * The install event is sent from the new source's license here, before activate4 swaps the
     * source in; if the finder throws, no event is sent.
     */
    private LicenseSource loadLicenseSource(final String licenseKeyString) throws LicenseActivationException {

        LicenseSource newLicenseSource = null;

        newLicenseSource = sourceLoader.activate(licenseKeyString);
        recordInstallation(newLicenseSource.getLicense());

        return newLicenseSource;
    }

    /**
     * Only a license-server source can take an offline lease. leaseTime is passed straight to its
     * activate, and any other source type throws IllegalStateException.
     */
    @Override
    public License goOffline2(int leaseTime) throws LicenseActivationException {
        if (licenseSource.getType() == LicenseType2.LICSERVER) {
            return ((LicenseServerSource) licenseSource).activate(leaseTime);
        } else {
            throw new IllegalStateException("goOffline() is suppored by License server only");
        }
    }

    /**
     * Returns a license-server source to online use through its deactivate; other source types
     * throw IllegalStateException.
     */
    @Override
    public License goOnline2() throws LicenseActivationException {
        if (licenseSource.getType() == LicenseType2.LICSERVER) {
            return ((LicenseServerSource) licenseSource).deactivate();
        } else {
            throw new IllegalStateException("goOnline() is supported by License server only");
        }
    }

    private void recordInstallation(License pickedLicense) {
        sendInstallationEvent(pickedLicense);
    }

    /**
     * The name comes from the GUID provider, not from the current license source.
     */
    @Override
    public String getSourceName() {
        return uidProvider.getGuid();
    }

    @Override
    public void refresh() {
        licenseSource.reload();
    }

    /**
     * An UNLICENSED license whose trial end date lies before now, such as a trial that ended
     * yesterday, is reported as EXPIRED. With no end date, or a future one, the recomputed status
     * is returned from a second getLicense call.
     */
    @Override
    public LicenseStatus getStatus() {
        if (getLicense().getStatus() == LicenseStatus.UNLICENSED) {
            Calendar expiry = expiryProvider.getEndDate();
            if (expiry != null && expiry.before(Calendar.getInstance())) {
                return LicenseStatus.EXPIRED;
            } else {
                return getLicense().getStatus();
            }
        } else {
            return getLicense().getStatus();
        }
    }
}
