package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.feedback.ReportData;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a support report into a zip: the form data, the agent log when the user included it, and
 * the browser log the page sent.
 */
@Singleton
public class ReportArchiver {

  public File archive(XrHttpIntegrationRequest request, ReportData reportData) throws IOException {
    // The temp file is not deleted here; the caller owns it.
    File zipFile = File.createTempFile("report", ".zip");
    // The zip is closed even if writing fails, but a partly written file is then left behind.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
      zip.putNextEntry(new ZipEntry("report.json"));
      zip.write(new ObjectMapper().writeValueAsBytes(reportData));
      // The agent log is added only when the user opted in and the path is an existing regular
      // file.
      if (reportData.includeLogFile && reportData.logFile != null && reportData.logFile.isFile()) {
        zip.putNextEntry(new ZipEntry(reportData.logFile.getName()));
        Files.copy(reportData.logFile.toPath(), zip);
      }
      if (reportData.browserLog != null) {
        zip.putNextEntry(new ZipEntry("browser.log"));
        zip.write(reportData.browserLog.getBytes("UTF-8"));
      }
    }
    return zipFile;
  }
}
