/*
 * Serves the "licensing" route, which must have exactly one path segment. GET serves pages:
 * "start" picks the online registration or offline activation page, and any other ".html" name is
 * loaded from app/. POST runs one action (log-email, register, activate, goOffline or goOnline),
 * and each action except log-email returns the resulting License as JSON. LicenseException from
 * these actions is logged and rethrown as XRex. Only registration validation failures become a 400
 * response.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.wire.ValidationError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@Singleton
public class LicensingHandler implements RouteHandler {
	private static final Logger LOG = LoggerFactory.getLogger("XRebel");
	private final com.talnolio.xrebel.licensing.LicenseManager licenseManager;
	private final com.talnolio.xrebel.licensing.OnlineRegistrationClient registrationClient;
	private final ResourceHandler staticPages;
	private final RebelConfiguration configuration;

	/**
	 * Lazily built by ensureLicenseLoaded and shared by every POST that returns a License.
	 */
	private ObjectMapper objectMapper;

	@Inject
	public LicensingHandler(com.talnolio.xrebel.licensing.LicenseManager licenseManager, ResourceHandler staticPages,
	    com.talnolio.xrebel.licensing.OnlineRegistrationClient registrationClient, RebelConfiguration configuration) {
		this.licenseManager = licenseManager;
		this.registrationClient = registrationClient;
		this.staticPages = staticPages;
		this.configuration = configuration;
	}

	@Override
	public String getName() {
		return "licensing";
	}

	@Override
	public WebResponse handle(XrServletContext xrServletContext, XrHttpIntegrationRequest request, PathInfo route) {
		// Builds the JSON mapper before any routing, because the POST paths read objectMapper.
		ensureLicenseLoaded();

		// Rejects both an empty route and deeper paths such as "a/b".
		if (route.getSegmentCount() != 1) {
			throw new XRex("Invalid request");
		}

		String path = route.getSegment();
		// Method names are compared case-sensitively, so "get" is answered as not allowed.
		if (request.getMethod().equals("GET")) {
			return routeGet(path);
		} else if (request.getMethod().equals("POST")) {
			return routePost(request, path);
		} else {
			throw XRex.routingProblem("Method not allowed");
		}
	}

	/**
	 * routeGet, routePost, appendEmail and ensureLicenseLoaded all lock the same handler instance,
	 * so these steps run one request at a time.
	 */
	private synchronized WebResponse routeGet(String path) {
		if (path.equals("start")) {
			return showRegistrationPage();
		} else if (path.endsWith(".html")) {
			// For example, "activate.html" is loaded as "app/activate.html".
			return staticPages.loadResource("app/" + path);
		} else {
			throw XRex.routingProblem("No route found");
		}
	}

	private synchronized WebResponse routePost(XrHttpIntegrationRequest request, String path) {
		try {
			// log-email returns its own status response and never serializes a License.
			if (path.equals("log-email")) {
				return logEmail(request);
			}

			License license;
			if (path.equals("register")) {
				try {
					license = registerOnline(request);
				} catch (ValidationError e) {
					// Only registration turns ValidationError into a 400; the other actions report
					// failures through LicenseException or XRex.
					return WebResponse.ofError(400, e);
				}
			} else if (path.equals("activate")) {
				license = activateOffline(request);
			} else if (path.equals("goOffline")) {
				license = goOffline(request);
			} else if (path.equals("goOnline")) {
				license = goOnline();
			} else {
				throw XRex.routingProblem("No route found");
			}
			// The mapper is built on the first request and is not rebuilt after activation.
			return WebResponse.ofJsonWithMapper(license, objectMapper);
		} catch (com.talnolio.xrebel.licensing.LicenseException ex) {
			// Logged at warn level, then rethrown as XRex with the same message.
			LOG.warn(ex.getMessage(), ex);
			throw new XRex(ex.getMessage(), ex);
		}
	}

	/**
	 * Writes to one file per day, named "yyyy-MM-dd.log", under the shared-usage folder of the
	 * data directory. An IOException becomes a 500 response instead of an exception.
	 */
	private WebResponse logEmail(XrHttpIntegrationRequest request) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		String email = request.getParameter("email");
		Date now = new Date();
		File file = new File(configuration.dataDirectory + "/shared-usage/", fmt.format(now) + ".log");
		try {
			appendEmail(email, file);
		} catch (IOException e) {
			LOG.error("Error accessing email logging file {}", file);
			return WebResponse.ofStatus(500);
		}
		return WebResponse.ofStatus(200);
	}

	/**
	 * Reads the existing lines into a HashSet, adds the address and rewrites the whole file, so
	 * duplicates collapse and line order is not kept. The lock is reentrant, since routePost
	 * already holds it.
	 */
	private synchronized void appendEmail(String email, File file) throws IOException {
		Set<String> emails = new HashSet<>();
		if (file.exists()) {
			emails.addAll(FileUtils.readLines(file, "UTF-8"));
		}
		emails.add(email);
		FileUtils.writeLines(file, "UTF-8", emails);
	}

	private synchronized void ensureLicenseLoaded() {
		if (objectMapper == null) {
			objectMapper = ObjectMapperFactory.createObjectMapper(licenseManager.getLicensing());
		}
	}

	private WebResponse showRegistrationPage() {
		// The online registration page is shown only when the status is UNLICENSED and the
		// registration client is available; every other case gets the activation page.
		if (licenseManager.getStatus() == License.LicenseStatus.UNLICENSED && registrationClient.isAvailable()) {
			LOG.info("Online registration for unlicensed");
			return staticPages.loadResource("app/register.html");
		} else {
			LOG.info("Offline registration");
			return staticPages.loadResource("app/activate.html");
		}
	}

	private License registerOnline(XrHttpIntegrationRequest request) throws com.talnolio.xrebel.licensing.LicenseException, ValidationError {
		RegisterForm form = new RegisterForm(request);
		LOG.info("Attempting online registration with " + form);
		// Validation runs before the registration client is contacted; a ValidationError
		// propagates to routePost, which answers 400.
		form.validate();
		String token = registrationClient.register(form);
		return licenseManager.activate(token);
	}

	private License activateOffline(XrHttpIntegrationRequest request) throws com.talnolio.xrebel.licensing.LicenseException, XRex {
		try {
			FormFields activationRequest = new FormFields(request);
			String licenseType = activationRequest.getValue("licenseType");
			// Comparing from the literal side lets a null licenseType fall through to the
			// IllegalStateException branch, which is turned into XRex below.
			if ("token".equals(licenseType)) {
				LOG.info("Attempting offline activation with token");
				return licenseManager.activate(activationRequest.getValue("licenseToken"));
			} else if ("file".equals(licenseType)) {
				LOG.info("Attempting offline activation with file");
				// The upload is read with a limit of 10000; a SizeException from the upload
				// becomes an XRex.
				return licenseManager.activate(activationRequest.readBytes("licenseFile", 10000L));
			} else if ("server".equals(licenseType)) {
				LOG.info("Attempting activation to license server");
				String url = activationRequest.getValue("licenseServerUrl").trim();
				String email = activationRequest.getValue("email").trim();

				return licenseManager.activate(url, email);
			} else {
				throw new IllegalStateException("Unknown license type: '" + licenseType + "'!");
			}
		} catch (ParseException e) {
			LOG.info(e.getMessage());
			throw new com.talnolio.xrebel.licensing.LicenseException(
			    com.talnolio.xrebel.licensing.LicenseException.ErrorCode.INVALID_FILE, e);
		} catch (UploadException.SizeException e) {
			LOG.error("Failed to upload license activation data", e);
			throw new XRex(e.getMessage(), e);
		} catch (IllegalStateException e) {
			throw new XRex(e.getMessage(), e);
		}
	}

	private License goOffline(XrHttpIntegrationRequest request) throws com.talnolio.xrebel.licensing.LicenseActivationException, XRex {
		try {
			Integer numDays;
			// Server requests read numDays from the form attributes, other requests from the
			// parameters. A missing or non-numeric value throws NumberFormatException, which is
			// rethrown as XRex.
			if (request instanceof XrHttpServerRequest) {
				numDays = Integer.valueOf(((XrHttpServerRequest) request).getFormAttribute("numDays"));
			} else {
				numDays = Integer.valueOf(request.getParameter("numDays"));
			}

			return licenseManager.getLicenseAt(numDays.intValue());
		} catch (NumberFormatException e) {
			LOG.error("How is that even possible?", e);
			throw new XRex("Missing or invalid numDays", e);
		}
	}

	private License goOnline() throws com.talnolio.xrebel.licensing.LicenseActivationException {
		// Going online answers with the manager's trial license.
		return licenseManager.getTrialLicense();
	}

}
