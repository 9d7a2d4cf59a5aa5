/*
 * On each license event, builds an install URL and asks the browser opener to open it. The query
 * holds the license email, license uid, guid, version and license type as URL-encoded pairs; that
 * text is Base64-encoded, URL-encoded again and appended to the prefix. Failures are logged, not
 * thrown.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BrowserInstallEventReporter implements LicenseEventListener {
  private static final Logger LOG = LoggerFactory.getLogger("BrowserInstallEventReporter");

  private final BrowserOpener launcher;
  private final String installUrlPrefix;
  private final String version;
  private final String guid;

  public BrowserInstallEventReporter(String version, String guid, BrowserOpener launcher,
                                     String installUrlPrefix) {
    this.version = version;
    this.guid = guid;
    this.installUrlPrefix = installUrlPrefix;
    this.launcher = launcher;
  }

  @Override
  public void onLicense(License license) {
    try {
      launcher.openUrl(buildInstallQuery(license));
    } catch (BrowserOpener.BrowserException e) {
      // The opener's own exception is logged by message only; any other exception is logged with
      // its stack trace.
      LOG.error("Failed to open browser while trying to send 'install' event: {}", e.getMessage());
    } catch (Exception e) {
      LOG.error("Failed to open browser", e);
    }
  }

  private String buildInstallQuery(License license) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    appendParam("email", license.getEmail(), sb);
    appendParam("lic.uid", license.getUid(), sb);
    appendParam("guid", guid, sb);
    appendParam("xrebel.version", version, sb);
    appendParam("lic.type", String.valueOf(license.getLicenseType()), sb);
    // Base64 output may hold '+', '/' and '=', so it is URL-encoded once more before it goes after
    // the prefix.
    return installUrlPrefix + URLEncoder.encode(Base64.encodeBase64String(sb.toString().getBytes("UTF-8")), "UTF-8");
  }

  /**
   * Pairs are joined by '&' from the second on; a null value makes URLEncoder.encode throw, which
   * the generic catch in onLicense logs.
   */
  private void appendParam(String param, String value, StringBuilder sb) throws UnsupportedEncodingException {
    if (sb.length() > 0) {
      sb.append('&');
    }
    sb.append(URLEncoder.encode(param, "UTF-8"));
    sb.append('=');
    sb.append(URLEncoder.encode(value, "UTF-8"));
  }

}
