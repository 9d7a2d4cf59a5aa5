/*
 * License service that holds the current LicenseProvider and answers every query by fetching that
 * provider's license and re-running date validation. The constructor runs auto-activation, takes
 * the source from LicenseSourceFactory, records the license uid, notifies listeners when the uid
 * changed, reports or marks the installation and logs the configuration. activate replaces the
 * current source with one created from a key string; the byte and credential variants first
 * convert their input into such a string. goOffline and goOnline work only when the current source
 * is a license server.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.BrowserLauncher;
import com.talnolio.xrebel.CalendarUtils;
import com.talnolio.xrebel.ConfigBundle;
import com.talnolio.xrebel.LicenseSourceFactory;
import com.talnolio.xrebel.LicenseSourceLicServer;
import com.talnolio.xrebel.BrowserInstallReporter;
import com.talnolio.xrebel.InstallEventReporter;
import com.talnolio.xrebel.AutoActivation;
import com.talnolio.xrebel.LicenseMessageFactory;
import com.talnolio.xrebel.LicenseProvider;
import com.talnolio.xrebel.conf.RuntimeSettings;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.ActivationSource;
import com.talnolio.xrebel.ConfigurationService;
import com.talnolio.xrebel.ReportingService;

import java.util.Calendar;

public class LicenseManager implements LicenseService {

	private static Logger logger = LoggerFactory.getLogger("Licensing");

	private final LicenseSourceFactory licenseSource;
	private final RuntimeSettings config;
	private final InstallationGuidProvider identity;
	private final EvaluationLicense expiryStore;
	private final InstallEventReporter installationReporter;
	private final LicenseValidator validator;
	private final ConfigurationService notifier;
	private final ReportingService timeTracker;

	/**
	 * Replaced by activate; volatile so that other threads read the new provider.
	 */
	private volatile LicenseProvider currentSource;

	public LicenseManager(XRebelRuntime runtime, RuntimeSettings config, Reporting reporting, XRebelExecutorService executor, ConfigurationService notifier, ReportingService timeTracker) {
		this.config = config;
		this.identity = new InstallationGuidProvider(config.getPreferences());
		this.expiryStore = new EvaluationLicense(config.getPreferences());
		this.licenseSource = new LicenseSourceFactory(expiryStore, config, reporting, executor);
		this.installationReporter = new BrowserInstallReporter(runtime.getVersion(), identity.getInstallationGuid(), new BrowserLauncher(), config.getInstallEventReportingUrl());
		this.validator = new LicenseValidator();
		this.notifier = notifier;
		this.timeTracker = timeTracker;

		AutoActivation autoActivation = new AutoActivation(config, expiryStore);
		autoActivation.activate();
		currentSource = licenseSource.getSource();
		License currentLicense = getLicense();
		// activeLicense may be null; syncLicense and checkLicenseMatch both allow for that.
		syncLicense(autoActivation.activeLicense, currentLicense);
		if (autoActivation != null && autoActivation.needsSave) {
			checkLicenseMatch(autoActivation.activeLicense, currentLicense);
		}
		// For a license that is already active, the installed flag is set without sending an
		// install event, and the activation time is the license's validFrom.
		if (currentLicense.isActive()) {
			migrateInstallState();
			this.timeTracker.setActivationTime(currentLicense.getValidFrom().getTimeInMillis());
		}
		LicenseMessageFactory.forLicense(currentLicense).log(LoggerFactory.getLogger("Core"));
		logConfiguration(currentLicense);
	}

	/**
	 * Stores the license uid and notifies about an active license whose uid
	 * differs from the stored one.
	 *
	 * @param backup
	 *            the license picked up by the auto activation, may be null
	 */
	private void syncLicense(License backup, License current) {
		// On the first installed run, the uid is stored and then compared with itself, so no
		// notification is sent. A later start with an active license whose uid differs from the
		// stored one notifies listeners, and the stored uid is not overwritten.
		storeLicenseUid(current.getUid());
		if (current.isActive() && !current.getUid().equals(getLicenseUid())) {
			ActivationSource source = chooseSource(backup, current);

			notifier.licenseChanged(source, current);
		}
	}

	/** Store the license uid if there isn't one already */
	private void storeLicenseUid(String uid) {
		if (getLicenseUid() == null && config.isInstalled()) {
			config.getPreferences().put("licenseUid", uid);
		}
	}

	private String getLicenseUid() {
		return config.getPreferences().get("licenseUid");
	}

	private ActivationSource chooseSource(License backup, License current) {
		// is the current license the same as the backup one?
		if (backup != null && current.getUid().equals(backup.getUid())) {
			return ActivationSource.bundled;
		} else {
			if (current.getType() == License.LicenseType.MANAGED) {
				logger.error("Suddenly changed to a license server. Activation with a licserver should have been handled in activate()");
			}
			return ActivationSource.file;
		}
	}

	/**
	 * Compares the license saved during the auto activation with the license in use
	 * and reports the installation when they match.
	 *
	 * @param activationLicense is the one saved during the activation phase
	 * @param activeLicense     is the already picked up one
	 */
	private void checkLicenseMatch(License activationLicense, License activeLicense) {
		if (activationLicense == null || activeLicense == null) {
			logger.debug("No licenses found");
			return;
		}
		if (!activationLicense.getUid().equals(activeLicense.getUid())) {
			logger.error("Activation license and picked up license have different UIDs");
		} else {
			// Emit the installation event if not already done
			logger.debug("License in use is the same as the activationLicense");
			reportInstallation(activeLicense);
		}
	}

	/**
	 * The installed preference makes the install event one-time. It is set after report, so if
	 * report throws, the flag stays unset.
	 */
	private void reportInstallation(License license) {
		if (!config.isInstalled()) {
			logger.debug("First time installation. Sending installation event");
			installationReporter.report(license);
			config.getPreferences().put("installed", "true");
		} else {
			logger.debug("Xrebel has previously been installed. Skipping sending installation event");
		}
	}

	// migration
	private void migrateInstallState() {
		if (!config.isInstalled()) {
			logger.debug("Migration. isInstalled() was false, but license info is valid");
			config.getPreferences().put("installed", "true");
		}
	}

	private void logConfiguration(License license) {
		logger.info("XRebel is running with the following internal licensing configuration:");
		logger.info("\tLicense status: " + license.getState().name());
		logger.info("\tLicense type: " + license.getTypeName());
		logger.info("\tLicense valid from: " + CalendarUtils.format(license.getValidFrom()));
		logger.info("\tLicense valid until: " + CalendarUtils.format(license.getValidUntil()));
	}

	/**
	 * Returns true if the current license is active.
	 */
	@Override
	public boolean isLicensed() {
		return getLicense().isActive();
	}

	@Override
	public final License getLicense() {
		// Validation runs on every call and may change the license's status; its boolean result is
		// ignored, so callers read the outcome from the license itself.
		License license = currentSource.getLicense();
		validator.isValid(license);
		return license;
	}

	@Override
	public License activate(String keyStr) throws LicenseException {
		logger.info("Attempting activation with token");

		LicenseProvider newSource;

		try {
			// loadSource reports installation for the new license. Any LicenseException, or
			// ManagedLicenseException mapped to MANAGED_LICENSE, leaves currentSource unchanged.
			newSource = loadSource(keyStr);
		} catch (ManagedLicenseException e) {
			throw new LicenseException(LicenseException.ErrorCode.MANAGED_LICENSE);
		}
		
		// if everything went okay, reset the old module
		currentSource.reload();

		logger.info("new source: {}", newSource);
		logger.info("license: {}", String.valueOf(newSource.getLicense()));
		
		currentSource = newSource;
		
		// Listeners see the new license after the swap; the activation time here is the current
		// moment, whereas startup uses validFrom.
		notifier.licenseChanged(ActivationSource.ui, getLicense());
		timeTracker.setActivationTime(System.currentTimeMillis());

		return getLicense();
	}

	@Override
	public License activateFromBytes(byte[] fileBytes) throws LicenseException {
		try {
			// The bytes are Base64-encoded into a key string. An INVALID_KEY_STRING failure is
			// rethrown as INVALID_FILE with the original exception as cause; other codes pass
			// through unchanged.
			return activate(Base64.encodeBase64String(fileBytes));
		} catch (LicenseException e) {
			if (e.getCode() == LicenseException.ErrorCode.INVALID_KEY_STRING) {
				// invalid file given
				throw new LicenseException(LicenseException.ErrorCode.INVALID_FILE, e);
			}
			throw e;
		}
	}

	@Override
	public License activateWithCredentials(String url, String email) throws LicenseException {
		if (isBlank(url)) {
			throw new LicenseException(LicenseException.ErrorCode.URL_REQUIRED);
		}
		if (!isUrl(url)) {
			throw new LicenseException(LicenseException.ErrorCode.URL_INVALID);
		}
		if (isBlank(email)) {
			throw new LicenseException(LicenseException.ErrorCode.EMAIL_REQUIRED);
		}

		return activate(url + " " + email);
	}

	private boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	private boolean isUrl(String str) {
		return str != null && (str.startsWith("http://") || str.startsWith("https://"));
	}

	private LicenseProvider loadSource(String keyStr) throws LicenseException {
		LicenseProvider res = licenseSource.createSource(keyStr);

		onLicenseChanged(res.getLicense());

		return res;
	}

	@Override
	public License goOffline(int days) throws LicenseMessageException {
		// The cast is guarded by the config check; any other source gets an IllegalStateException.
		if (currentSource.getConfig() == ConfigBundle.LICSERVER) {
			return ((LicenseSourceLicServer) currentSource).acquireLease(days);
		}
		throw new IllegalStateException("goOffline() is suppored by License server only");
	}

	@Override
	public License goOnline() throws LicenseMessageException {
		if ((currentSource.getConfig() == ConfigBundle.LICSERVER)) {
			return ((LicenseSourceLicServer) currentSource).releaseLease();
		}
		throw new IllegalStateException("goOnline() is supported by License server only");
	}

	private void onLicenseChanged(License license) {
		reportInstallation(license);
	}

	@Override
	public String getInstallationGuid() {
		return identity.getInstallationGuid();
	}

	@Override
	public void reset() {
		currentSource.reload();
	}

	@Override
	public License.LicenseState getLicenseState() {
		// When the license is UNLICENSED, a stored evaluation start date earlier than now turns
		// the answer into EXPIRED; otherwise the license's own state is returned. Each branch
		// calls getLicense again, which re-runs validation.
		if (getLicense().getState() == License.LicenseState.UNLICENSED) {
			Calendar calendar = expiryStore.getStartDate();
			if (calendar != null && calendar.before(Calendar.getInstance())) {
				return License.LicenseState.EXPIRED;
			}
			return getLicense().getState();
		}
		return getLicense().getState();
	}
}
