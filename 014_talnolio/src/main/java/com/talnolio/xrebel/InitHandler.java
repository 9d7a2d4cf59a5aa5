/*
 * Answers the "init" route with one JSON object that gathers the license, the app settings for the
 * current context, agent, global, tutorial and profiling settings, VM and system info, build and
 * hosting info, install dates, whether a session snapshot can be included, and the current log
 * file. Each request first refreshes the license through loadLicense, which stores the licensing
 * object in licenseInfo. getObjectMapper builds its mapper from that field the first time it runs,
 * so loadLicense must run before it. Both methods are synchronized because the handler is a
 * singleton shared by concurrent requests.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class InitHandler implements RouteHandler {

	private static final Logger LOG = LoggerFactory.getLogger("Init");
	private final com.talnolio.xrebel.licensing.LicenseManager licenseManager;
	/**
	 * Null when no session manager is bound; handle checks for null before asking whether
	 * snapshots are enabled.
	 */
	private final com.talnolio.xrebel.session.SessionManager sessionSnapshotService;
	private final VmInfoProvider vmInfoProvider;
	private final SystemInfoCollector systemInfo;
	private final UserSettings settings;
	private final ReportingService npsProvider;
	private final ClientSettingsCollector agentSettings;
	private final EnvironmentInfo environmentInfo;

	private ObjectMapper objectMapper;
	/**
	 * Replaced on every loadLicense call, but getObjectMapper reads it only once, when it first
	 * builds the mapper.
	 */
	private com.talnolio.xrebel.licensing.LicenseManager2 licenseInfo;

	@Inject
	public InitHandler(com.talnolio.xrebel.licensing.LicenseManager licenseManager, VmInfoProvider vmInfoProvider,
	    SystemInfoCollector systemInfoCollector,
	    UserSettings userSettings, RebelConfiguration config, ReportingService npsProvider,
	    Optional<com.talnolio.xrebel.session.SessionManager> sessionSnapshot,
	    EnvironmentInfo environmentInfo) {
		this.licenseManager = licenseManager;
		this.vmInfoProvider = vmInfoProvider;
		this.systemInfo = systemInfoCollector;
		this.settings = userSettings;
		// Built here from the configuration's property reader rather than injected.
		this.agentSettings = new ClientSettingsCollector(config.propertyReader);
		this.npsProvider = npsProvider;
		this.sessionSnapshotService = sessionSnapshot.orNull();
		this.environmentInfo = environmentInfo;
	}

	@Override
	public String getName() {
		return "init";
	}

	@Override
	public WebResponse handle(XrServletContext xrServletContext, XrHttpIntegrationRequest request, PathInfo route) {
		// Must run before getObjectMapper below, because the mapper is created from the
		// licenseInfo this call sets.
		License license = loadLicense();

		Map<String, Object> map = new HashMap<>();
		map.put("license", license);
		map.put("appSettings", getAppSettings(xrServletContext, request));
		map.put("agentSettings", agentSettings.collectClientSettings());
		map.put("globalSettings", settings.globalSettings);
		map.put("tutorialSettings", settings.tutorialSettings);
		map.put("profilingSettings", settings.profilingSettings);
		map.put("vmInfo", vmInfoProvider.getInfo());
		map.put("environment", systemInfo.collect());
		map.put("xrebel", environmentInfo.getBuildInfo());
		map.put("system", environmentInfo.getEnvironment());
		map.put("config", environmentInfo.getHostedInfo());
		map.put("nps", npsProvider.getInstallDates());
		// False whenever the session manager is absent; otherwise the answer can differ per
		// request.
		map.put("canIncludeSessionSnapshot",
		    sessionSnapshotService != null && sessionSnapshotService.isEnabled(request));
		map.put("logFile", getLogFile());
		return WebResponse.ofJsonWithMapper(map, getObjectMapper());
	}

	/**
	 * Lazily built once; later license refreshes do not rebuild it.
	 */
	private synchronized ObjectMapper getObjectMapper() {
		if (objectMapper == null) {
			objectMapper = ObjectMapperFactory.createObjectMapper(licenseInfo);
		}
		return objectMapper;
	}

	private synchronized License loadLicense() {
		// Refreshes before reading so the returned license reflects the manager's current state
		// rather than a stale one.
		licenseManager.refresh();
		licenseInfo = licenseManager.getLicensing();
		return licenseInfo.getLicense();
	}

	private AppSettings getAppSettings(XrServletContext xrServletContext, XrHttpIntegrationRequest request) {
		// The context key picks which entry of the per-application settings is returned and
		// logged.
		String key = UserSettingsManager.contextKey(xrServletContext, request);
		LOG.info("Reading parameters for context '{}'", key);
		AppSettings appSettings = settings.appSettings.get(key);
		LOG.info(String.valueOf(appSettings));
		return appSettings;
	}

	private File getLogFile() {
		// With no active log writer the response carries a null logFile.
		com.talnolio.xrebel.logging.LogFile logFileAppender = com.talnolio.xrebel.logging.LogWriterThread.getCurrentDumper();
		return logFileAppender != null ? logFileAppender.getFile() : null;
	}
}
