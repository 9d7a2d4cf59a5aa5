/*
 * Opens a URL in a web browser by trying, in turn, the AWT Desktop API, the Mac FileManager class,
 * the Windows URL handler through rundll32, or on other systems the first browser command that the
 * which utility finds. Failures of the Desktop API are logged and fall through to the later paths.
 * A failure on the Mac path, or finding no browser command, throws BrowserException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

@Singleton
public class DesktopBrowser {

  private static final Logger LOG = LoggerFactory.getLogger("Desktop");

  public void openUrl(String url) throws InterruptedException, IOException, BrowserException {
    LOG.trace("open URL '{}'", url);
    try {
      if (Desktop.isDesktopSupported()) {
        LOG.trace("Using Java Desktop API to open URL '{}'", url);
        // The URI constructor rejects a malformed string with URISyntaxException, which is caught
        // below and leads on to the fallbacks.
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
    } catch (Exception e) {
      LOG.error("java.awt.Desktop.browse() did not work: " + e);
    }

    // Once on a Mac, any failure ends in BrowserException; the Windows and browser-command paths
    // are not tried.
    if (SystemUtils.IS_OS_MAC) {
      try {
        // Accessed reflectively so this class loads where the Apple classes are absent
        final Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
        final Method openURL = fileMgr.getDeclaredMethod("openURL", new Class<?>[] { String.class });
        LOG.trace("Using " + fileMgr + " to open URL '" + url + "'");
        openURL.invoke(null, new Object[] { url });
        return;
      } catch (Exception e) {
        throw new BrowserException("Unable to open URL with OSX-specific FileManager class", e);
      }
    }

    String browser = null;
    final String[] cmdArray;
    if (SystemUtils.IS_OS_WINDOWS) {
      cmdArray = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
      LOG.trace("Using Windows API to open URL '{}'", url);
    } else {
      // Pick the first known browser command that is installed
      String[] browsers = { "xdg-open", "sensible-browser", "x-www-browser", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape",
        "google-chrome", "chromium-browser", "midori", "kazehakase", "conkeror" };
      // The loop stops at the first available command, so list order sets the preference.
      for (int count = 0; count < browsers.length && browser == null; count++) {
        if (isBrowserAvailable(browsers[count])) {
          browser = browsers[count];
        }
      }
      if (browser == null) {
        throw new BrowserException("No web browser found");
      }

      cmdArray = new String[] { browser, url };
      LOG.trace("Using Linux browser '{}' to open URL '{}'", browser, url);
    }

    // exec starts the process without waiting for it, so returning here only means the command was
    // launched.
    Runtime.getRuntime().exec(cmdArray);
  }

  private boolean isBrowserAvailable(String browser) throws InterruptedException, IOException, BrowserException {
    try {
      // waitFor blocks until which exits. Exit status 0 means the command was found on the PATH.
      int exitStatus = Runtime.getRuntime().exec(new String[] { "which", browser }).waitFor();
      return exitStatus == 0;
    } catch (IOException e) {
      // Only this exact message is turned into BrowserException; any other IOException propagates
      // unchanged.
      if ("Cannot run program \"which\": error=2, No such file or directory".equals(e.getMessage())) {
        throw new BrowserException("'which' utility not available. What kind of server is this?");
      } else {
        throw e;
      }
    }
  }

  public static class BrowserException extends Exception {
    private static final long serialVersionUID = 1L;

    public BrowserException(String message) {
      super(message);
    }

    public BrowserException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
