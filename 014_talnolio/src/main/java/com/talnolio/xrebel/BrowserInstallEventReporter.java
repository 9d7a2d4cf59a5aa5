/*
 * Reports an install by opening a browser at the configured buy URL with an encoded parameter blob
 * appended. The constructor reads the runtime version, GUID and URL once. Each sendInstallEvent
 * builds the parameter string from the given license, Base64-encodes it, URL-encodes the result
 * and hands it to DesktopBrowser, logging any failure instead of throwing it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.GuidProvider;
import com.talnolio.xrebel.licensing.License;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * This class is responsible for starting browser and passing installation event to the web.
 */
@Singleton
public class BrowserInstallEventReporter implements InstallEventListener {
  private static final Logger log = LoggerFactory.getLogger("BrowserInstallEventReporter");

  private final DesktopBrowser browser;
  private final String installUrl;
  private final String version;
  private final String guid;


  @Inject
  public BrowserInstallEventReporter(XRebelRuntime runtime, GuidProvider guidProvider, DesktopBrowser browser, LicenseSettings settings) {
    this.version = runtime.getVersion();
    this.guid = guidProvider.getGuid();
    this.installUrl = settings.getBuyUrl();
    this.browser = browser;
  }

  /**
   * Sends install event by opening the browser.
   *
   * @param license - the license whose email and type are passed in the event.
   */
  @Override
  public void sendInstallEvent(License license) {
    // Building the URL happens inside the try as well, so no Exception from encoding or from the
    // browser reaches the caller.
    try {
      browser.openUrl(buildInstallUrl(license));
    } catch (DesktopBrowser.BrowserException e) {
      log.error("Failed to open browser while trying to send 'install' event: {}", e.getMessage());
    } catch (Exception e) {
      log.error("Failed to open browser", e);
    }
  }

  private String buildInstallUrl(License license) throws UnsupportedEncodingException {
    StringBuilder params = new StringBuilder();
    appendParam("email", EmailEncoder.sha256Base64(license.getEmail()), params);
    appendParam("guid", guid, params);
    appendParam("xrebel.version", version, params);
    appendParam("lic.type", String.valueOf(license.getLicenseType()), params);

    // Example: email=E&guid=G&xrebel.version=V&lic.type=T, with each name and value already
    // URL-encoded, becomes one Base64 string. Base64 can contain '+', '/' and '=', hence the
    // second URL-encoding before it is appended to installUrl.
    String encodedParam = Base64.getEncoder().encodeToString(params.toString().getBytes("UTF-8"));
    return installUrl + URLEncoder.encode(encodedParam, "UTF-8");
  }

  private void appendParam(String paramName, String value, StringBuilder buf) throws UnsupportedEncodingException {
    // The separator goes only before the second and later pairs, so the string never starts with
    // '&'.
    if (buf.length() > 0) {
      buf.append('&');
    }
    buf.append(URLEncoder.encode(paramName, "UTF-8"));
    buf.append('=');
    buf.append(URLEncoder.encode(value, "UTF-8"));
  }

}
