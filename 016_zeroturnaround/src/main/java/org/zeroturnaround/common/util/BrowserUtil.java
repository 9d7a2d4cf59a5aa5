package org.zeroturnaround.common.util;

import java.awt.Desktop;
import java.net.URI;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Opens links in the system browser (or mail client, for mailto: links).
 */
public class BrowserUtil {

  private static final Log log = Log.getInstance(BrowserUtil.class);

  /** Opens the link; a failure (no desktop, bad URI) is only logged. */
  public static void silentOpenLink(String url) {
    try {
      // Parsing comes first, so a malformed URL ends in the catch below even on a system without
      // desktop support.
      URI uri = new URI(url);
      if (!Desktop.isDesktopSupported()) {
        log.warn("Cannot open {}: no desktop support", url);
        return;
      }
      // The scheme test ignores case, so "MAILTO:" links also go to the mail client.
      if ("mailto".equalsIgnoreCase(uri.getScheme())) {
        Desktop.getDesktop().mail(uri);
      } else {
        Desktop.getDesktop().browse(uri);
      }
    } catch (Exception e) {
      log.warn("Cannot open {}", url, e);
    }
  }
}
