/*
 * Reports an install by opening a URL in a browser. The URL ends in the URL-safe Base64 of a
 * form-encoded query carrying license and installation details. Launch or encoding failures are
 * logged and never reach the caller.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BrowserInstallReporter implements InstallEventReporter {

  private static final Logger LOG = LoggerFactory.getLogger("BrowserInstallEventReporter");

  public BrowserInstallReporter(String version, String guid, BrowserLauncher sender, String urlPrefix) {
    this.version = version;
    this.guid = guid;
    this.urlPrefix = urlPrefix;
    this.sender = sender;
  }

  public void report(License lic) {
    try {
      // buildQuery may throw UnsupportedEncodingException; the general catch below logs it with
      // its stack trace.
      sender.open(buildQuery(lic));
    } catch (BrowserLauncher.BrowserLaunchException ex) {
      LOG.error("Failed to open browser while trying to send 'install' event: {}", ex.getMessage());
    } catch (Exception e) {
      LOG.error("Failed to open browser", e);
    }
  }

  private final BrowserLauncher sender;
  private final String urlPrefix;
  private final String version;
  private final String guid;

  /**
   * Parameters appear in a fixed order: email, lic.uid, guid, xrebel.version, lic.type. For
   * example, an email of "a@b" begins the query as "email=a%40b&lic.uid=...".
   */
  private String buildQuery(License license) throws UnsupportedEncodingException {
    final StringBuilder params = new StringBuilder();
    appendParam("email", license.getEmail(), params);
    appendParam("lic.uid", license.getUid(), params);
    appendParam("guid", guid, params);
    appendParam("xrebel.version", version, params);
    appendParam("lic.type", String.valueOf(license.getLicenseType()), params);
    // The URL-safe Base64 alphabet lets the result be appended to the prefix without further
    // escaping.
    return urlPrefix + Base64.encodeBase64URLSafeString(params.toString().getBytes("UTF-8"));
  }

  private void appendParam(String key, String value, StringBuilder params) throws UnsupportedEncodingException {
    // The separator goes before every pair except the first, so the query never starts or ends
    // with '&'.
    if (params.length() > 0) {
      params.append('&');
    }
    params.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
  }
}
