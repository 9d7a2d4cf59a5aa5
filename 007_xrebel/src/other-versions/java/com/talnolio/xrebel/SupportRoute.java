/*
 * Builds support reports and either returns them or sends them on. Each call creates ReportData
 * from the license, the active log file if any, and whether session ids may be included. It then
 * acts on the command parameter. download returns the report as a zip attachment. send validates
 * the data, builds the same zip and uploads it to the configured support URL. Any other value
 * returns the ReportData as JSON without reading the request.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.session.SnapshotSessionService;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.feedback.ReportData;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.wire.ValidationError;

import java.io.File;
import java.io.IOException;

public class SupportRoute implements ApiEndpoint {

  private final FeedbackUploader feedbackUploader;
  private final BugReportBuilder reportFileWriter;
  private final SnapshotSessionService sessionManager;
  private final LicenseService licenseInfo;

  public SupportRoute(SnapshotSessionService sessionManager, LicenseService licenseInfo,
      XRebelRuntime runtimeInfo, RebelConfiguration configuration) {
    this.sessionManager = sessionManager;
    this.reportFileWriter = new BugReportBuilder(sessionManager, runtimeInfo);
    this.licenseInfo = licenseInfo;
    // The uploader is fixed at construction with the configured support URL and the runtime
    // version.
    this.feedbackUploader = new FeedbackUploader(configuration.supportUrl, runtimeInfo.getVersion());
  }

  @Override
  public String getName() {
    return "support";
  }

  @Override
  public ResponseBody service(XrServletContext context, XrHttpServletRequest request,
      ApiRequest path) throws IOException {
    // Session ids are included only when a SnapshotSessionService is present and reports sessions
    // enabled for this request; a null service means they are left out.
    boolean includeSessionId = sessionManager != null && sessionManager.isSessionEnabled(request);
    LogFile logSink = RebelLoggerThread.getActiveLogSink();
    ReportData feedbackData = new ReportData(licenseInfo.getLicense(),
        logSink != null ? logSink.getFile() : null, includeSessionId);
    String command = request.getParameter("command");
    if ("download".equals(command)) {
      // download builds the zip without calling validate, so incomplete feedback can still be
      // downloaded.
      feedbackData.read(request);
      try {
        return ResponseBody.ofFile("application/zip", "xrebel-report.zip",
            reportFileWriter.buildReport(request, feedbackData));
      }
      catch (IOException ex) {
        throw XRex.error("Error saving feedback to zip file", ex);
      }
    }
    else if ("send".equals(command)) {
      feedbackData.read(request);
      try {
        // Validation failures are answered with status 400 and the error as JSON, before any zip
        // is written or uploaded.
        feedbackData.validate();
      }
      catch (ValidationError ex) {
        ResponseBody response = ResponseBody.ofJson(ex);
        response.statusCode = 400;
        return response;
      }
      File zipFile;
      try {
        zipFile = reportFileWriter.buildReport(request, feedbackData);
      }
      catch (IOException ex) {
        throw XRex.error("Error saving feedback to zip file", ex);
      }

      try {
        feedbackUploader.upload(zipFile, feedbackData);
      }
      catch (IOException ex) {
        throw XRex.error("Error uploading feedback to support", ex);
      }
      return ResponseBody.ofJson(feedbackData);
    }
    // Missing or unknown commands return the data without calling read, so it holds only what the
    // constructor was given.
    return ResponseBody.ofJson(feedbackData);
  }

}
