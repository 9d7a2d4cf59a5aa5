/*
 * Handles the licensing pages and form posts under a single path segment. service serves the start
 * page or any .html resource for any HTTP method. Other commands require POST and go to register,
 * activate, goOffline or goOnline, each returning a License rendered as JSON with an ObjectMapper
 * built from the LicenseService. Failures from the license layer are rewrapped as XRex, and
 * activation errors also carry the form field they concern, found through fieldForError.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.LicenseMessageException;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.licensing.OnlineRegistration;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.ErrorFormatter;
import com.talnolio.xrebel.sdk.wire.ValidationError;

public class LicensingRoute implements ApiEndpoint {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  private final LicenseService license;
  private final OnlineRegistration licenseManager;
  private final ObjectMapper objectMapper;
  private final ResourcesRoute resources;

  public LicensingRoute(LicenseService license, RebelConfiguration configuration,
                                              BackendUrlProvider backendUrlProvider, ResourcesRoute resources) {
    // Builds the OnlineRegistration from the configuration and URL provider, giving it the same
    // LicenseService this route uses; the other constructor takes a ready-made one.
    this(license, new OnlineRegistration(configuration, backendUrlProvider, license), resources);
  }

  public LicensingRoute(LicenseService license, OnlineRegistration licenseManager,
                                              ResourcesRoute resources) {
    this.license = license;
    this.licenseManager = licenseManager;
    this.resources = resources;
    this.objectMapper = JsonMapperFactory.createObjectMapper(license);
  }

  @Override
  public String getName() {
    return "licensing";
  }

  @Override
  public ResponseBody service(XrServletContext context, XrHttpServletRequest request, ApiRequest path) {

    // Only one-segment paths are accepted, so getCommand is the whole command, e.g. 'register' or
    // 'activate.html'.
    if (path.getSegmentCount() != 1) {
      throw new XRex("Invalid request");
    }

    String cmd = path.getCommand();

    if (cmd.equals("start")) {
      return startPage();
    }

    // Any .html command is served from the app/ folder, e.g. 'activate.html' becomes
    // 'app/activate.html'. This check runs before the POST check, so pages also load with GET.
    if (cmd.endsWith(".html")) {
      return resources.serveResource("app/" + cmd);
    }

    if (!request.getMethod().equals("POST")) {
      throw XRex.routingProblem("Method not allowed");
    }

    License licenseInfo;

    // Validation errors are the only failures turned into a response here: they go back as JSON
    // with status 400. Other failures propagate as XRex.
    if (cmd.equals("register")) {
      try {
        licenseInfo = registerLicense(request);
      }
      catch (ValidationError ex) {
        ResponseBody response = ResponseBody.ofJson(ex, objectMapper);
        response.statusCode = 400;
        return response;
      }
    }
    else if (cmd.equals("activate")) {
      licenseInfo = activateLicense(request);
    }
    else if (cmd.equals("goOffline")) {
      licenseInfo = goOffline(request);
    }
    else if (cmd.equals("goOnline")) {
      licenseInfo = goOnline();
    }
    else {
      throw XRex.routingProblem("No route found");
    }

    return ResponseBody.ofJson(licenseInfo, objectMapper);
  }

  private ResponseBody startPage() {
    // The && short-circuits, so ping is only attempted when there is no license. The register page
    // is chosen only when both hold; any other status, or a failed ping, gives the offline
    // activation page.
    if (license.getStatus() == License.LicenseStatus.UNLICENSED && licenseManager.ping()) {
      log.info("Online registration for unlicensed");
      return resources.serveResource("app/register.html");
    }
    else {
      log.info("Offline registration");
      return resources.serveResource("app/activate.html");
    }
  }

  /**
   * Validates the form before contacting the registration service, so a bad field throws
   * ValidationError without a remote call. The returned token is then loaded as the license.
   */
  private License registerLicense(XrHttpServletRequest request) throws XRex, ValidationError {
    RegisterForm form = new RegisterForm(request);
    log.info("Attempting online registration with " + form);
    form.validate();

    try {
      String licenseToken = licenseManager.register(form);
      return license.loadLicense(licenseToken);
    }
    catch (LicenseException ex) {
      throw new XRex(ex.getMessage());
    }
  }

  private License activateLicense(XrHttpServletRequest request) throws XRex {
    try {
      // Activation fields are read from the request body parsed by FormParameters, which also
      // gives access to an uploaded license file.
      FormParameters parts = new FormParameters(request);

      String type = parts.getParameter("licenseType");

      if ("token".equals(type)) {
        log.info("Attempting offline activation with token");
        return license.loadLicense(parts.getParameter("licenseToken"));
      }
      else if ("file".equals(type)) {
        log.info("Attempting offline activation with file");
        // A license file over 10000 bytes makes getFile throw a SizeLimitException, which is
        // reported below as INVALID_FILE on the licenseFile field.
        return license.loadLicense(parts.getFile("licenseFile", 10000));
      }
      else if ("server".equals(type)) {
        log.info("Attempting activation to license server");
        // Attempting to activate using a license server
        return license.activateLicense(parts.getParameter("licenseServerUrl"), parts.getParameter("email"));
      }
      else {
        // A type that is unknown, or null because the part is missing, is thrown here and caught
        // at the end of this method, where it becomes an XRex with the same message.
        throw new IllegalStateException("Unknown license type: '" + type + "'!");
      }
    }
    catch (LicenseException ex) {
      log.error("Offline activation failed", ex);
      throw new XRex(ex.getMessage(), ex, fieldForError(ex.getErrorCode()));
    }
    catch (UploadSupport.SizeLimitException ex) {
      log.info(ex.getMessage());
      throw new XRex(LicenseException.ErrorCode.INVALID_FILE.message, ex,
          fieldForError(LicenseException.ErrorCode.INVALID_FILE));
    }
    catch (UploadException ex) {
      log.error("Failed to upload license activation data", ex);
      throw new XRex(ex.getMessage(), ex);
    }
    catch (IllegalStateException ex) {
      throw new XRex(ex.getMessage(), ex);
    }
  }

  /**
   * Maps an error code to the name of the form field it concerns. Null and unlisted codes give
   * null, which leaves the XRex without a field.
   */
  private String fieldForError(LicenseException.ErrorCode code) {
    if (code == null)
      return null;

    switch (code) {
      case EMAIL_REQUIRED:
        return "email";
      case URL_INVALID:
      case URL_REQUIRED:
        return "licenseServerUrl";
      case INVALID_FILE:
        return "licenseFile";
      case INVALID_KEY_STRING:
        return "licenseToken";
      default:
        return null;
    }
  }

  private License goOffline(XrHttpServletRequest request) throws XRex {
    try {
      // Integer.valueOf throws NumberFormatException both for a missing parameter (null) and for
      // text such as 'ten'. That case is reported as 'Missing or invalid numDays'.
      Integer numDays = Integer.valueOf(request.getParameter("numDays"));
      return license.startEvaluation(numDays);
    }
    catch (LicenseMessageException ex) {
      log.error("Failed to go offline", ex);
      // License messages are shortened with ErrorFormatter before being passed on, as in goOnline.
      throw new XRex(ErrorFormatter.shortenErrorMessage(ex.getMessage()));
    }
    catch (NumberFormatException ex) {
      log.error("How is that even possible?", ex);
      throw new XRex("Missing or invalid numDays", ex);
    }
  }

  private License goOnline() throws XRex {
    try {
      return license.requestEvaluation();
    }
    catch (LicenseMessageException ex) {
      log.error("Failed to go online", ex);
      throw new XRex(ErrorFormatter.shortenErrorMessage(ex.getMessage()));
    }
  }

}
