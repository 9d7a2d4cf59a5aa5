package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.feedback.ReportData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Where support reports go (xrebel.support.url) and the agent version they are sent from.
 */
public class SupportInfo {

  private final String supportUrl;
  private final String version;

  public SupportInfo(String supportUrl, String version) {
    this.supportUrl = supportUrl;
    this.version = version;
  }

  /**
   * POSTs the report zip; the sender's address and the version go in the query string.
   */
  public void upload(File zip, ReportData reportData) throws IOException {
    // With no support URL, the upload fails with an IOException, the same type a network error
    // gives, so callers handle one exception.
    if (supportUrl == null) {
      throw new IOException("No support URL configured");
    }
    // Joins with "&" when the configured URL already has a query. A null version or email is sent
    // as the text "null".
    URL url = new URL(supportUrl + (supportUrl.contains("?") ? "&" : "?") + "version=" + URLEncoder.encode(String.valueOf(version), "UTF-8")
        + "&email=" + URLEncoder.encode(String.valueOf(reportData.email), "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/zip");
    try (OutputStream out = connection.getOutputStream()) {
      Files.copy(zip.toPath(), out);
    }
    // Reading the status completes the exchange. Only statuses of 400 and above fail the upload.
    int status = connection.getResponseCode();
    connection.disconnect();
    if (status >= 400) {
      throw new IOException("Support upload answered " + status);
    }
  }
}
