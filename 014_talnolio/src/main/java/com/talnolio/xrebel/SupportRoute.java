/*
 * Handles the support route, chosen by the command parameter. "download" archives a report and
 * returns it as xrebel-report.zip. "send" validates the report, archives it, uploads it to the
 * configured support URL and answers 202. Any other command, or none at all, gets 405. Every call
 * first builds a ReportData from the current license, the current log file when a log writer is
 * active, and whether session capture is enabled for this request.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.logging.LogFile;
import com.talnolio.xrebel.logging.LogWriterThread;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.feedback.ReportData;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.wire.ValidationError;
import com.talnolio.xrebel.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

@Singleton
public class SupportRoute implements RouteHandler {

  private final SupportInfo supportInfo;
  private final ReportArchiver reportArchiver;
  private final LicenseManager licenseManager;
  private final @Nullable SessionManager sessionChecker;

  @Inject
  public SupportRoute(Optional<SessionManager> sessionChecker,
                      LicenseManager licenseManager,
                      XRebelRuntime runtime,
                      RebelConfiguration configuration,
                      ReportArchiver reportArchiver) {
    // An absent session manager is stored as null, which later turns session capture off for every
    // request.
    this.sessionChecker = sessionChecker.orNull();
    this.reportArchiver = reportArchiver;
    this.licenseManager = licenseManager;
    // The support URL and runtime version are read once here, when the singleton is built.
    this.supportInfo = new SupportInfo(configuration.supportUrl, runtime.getVersion());
  }

  @Override
  public String getName() {
    return "support";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) {
    boolean sessionCapture = sessionChecker != null && sessionChecker.isEnabled(request);
    // When no log writer is current, the report gets a null log file instead of failing.
    LogFile logBuffer = LogWriterThread.getCurrentDumper();
    ReportData reportData = new ReportData(licenseManager.getLicensing().getLicense(), logBuffer != null ? logBuffer.getFile() : null, sessionCapture);
    String command = request.getParameter("command");
    // "download" skips validate(), so an incomplete report is still zipped. "send" rejects the
    // same report with 400.
    if ("download".equals(command)) {
      reportData.read(request);
      try {
        File zipFile = reportArchiver.archive(request, reportData);
        return WebResponse.ofFile("application/zip", "xrebel-report.zip", zipFile);
      } catch (IOException e) {
        throw XRex.error("Error saving feedback to zip file", e);
      }
    } else if ("send".equals(command)) {
      reportData.read(request);
      try {
        reportData.validate();
      } catch (ValidationError e) {
        // The validation error itself becomes the JSON body, and the status is overwritten to 400.
        WebResponse response = WebResponse.ofJson(e);
        response.status = 400;
        return response;
      }
      File zip;
      // Archiving and uploading fail with separate messages. 202 is returned only after upload
      // returns normally.
      try {
       zip = reportArchiver.archive(request, reportData);
      } catch (IOException e) {
        throw XRex.error("Error saving feedback to zip file", e);
      }
      try {
        supportInfo.upload(zip, reportData);
      } catch (IOException e) {
        throw XRex.error("Error uploading feedback to support", e);
      }
      return WebResponse.ofStatus(HttpURLConnection.HTTP_ACCEPTED); // if we are in this line then all good
    } else {
      return WebResponse.ofStatus(HttpURLConnection.HTTP_BAD_METHOD);
    }
  }

}
