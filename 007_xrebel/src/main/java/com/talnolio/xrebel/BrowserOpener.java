/*
 * Opens a URL in a browser by trying one route after another. First it uses the AWT Desktop API
 * when that is supported; any error there is logged and the next route is tried. On Mac it
 * reflectively calls FileManager.openURL, and any failure there becomes a BrowserException. On
 * Windows it runs rundll32 with the FileProtocolHandler entry. Everywhere else it launches the
 * first command from a fixed browser list that isCommandAvailable finds through `which`. The
 * Windows and list-based routes start a process and return without waiting for it to finish.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * Open a browser with the given URL if possible.
 */
public class BrowserOpener {

  private static final Logger LOG = LoggerFactory.getLogger("Desktop");

  public BrowserOpener() {
  }

  /**
   * Make an attempt to open a browser with the specified URL.
   */
  public void openUrl(String urlString) throws InterruptedException, IOException, BrowserException {
    LOG.trace("open URL '{}'", urlString);

    try {
      // The check only covers whether the Desktop class works on this platform; browse can still
      // throw, which is why it sits inside the try.
      if (Desktop.isDesktopSupported()) {
        LOG.trace("Using Java Desktop API to open URL '{}'", urlString);
        Desktop desktop = Desktop.getDesktop();
        desktop.browse(new URI(urlString));
        return;
      }
    } catch (Exception e) {
      // The exception is logged but not rethrown, so control falls through to the
      // platform-specific routes below.
      LOG.error("java.awt.Desktop.browse() did not work: " + e);
    }

    // The Mac route returns or throws and never reaches the process-launching code below.
    if (Platform.isMac()) {
      try {
        Class<?> fileManager = Class.forName("com.apple.eio.FileManager");
        Method openURLMethod = fileManager.getDeclaredMethod("openURL", new Class[] {
          String.class
        });
        LOG.trace("Using " + fileManager + " to open URL '" + urlString + "'");
        // The target is static, so null is passed as the receiver.
        openURLMethod.invoke(null, urlString);
      } catch (Exception e) {
        throw new BrowserException("Unable to open URL with OSX-specific FileManager class", e);
      }

      return;
    }

    String[] cmdarray = null;

    if (Platform.isWindows()) {
      cmdarray = new String[] {
        "rundll32",
        "url.dll,FileProtocolHandler",
        urlString
      };
      LOG.trace("Using Windows API to open URL '{}'", urlString);
    } else {
      // Order matters: the first entry that `which` reports as present wins, so xdg-open is
      // preferred over the named browsers.
      String[] browsers = {
        "xdg-open",
        "sensible-browser",
        "firefox",
        "opera",
        "konqueror",
        "epiphany",
        "mozilla",
        "netscape"
      };

      String browser = null;
      // The `browser == null` condition stops the loop at the first hit, so later candidates are
      // never probed with `which`.
      for (int i = 0; i < browsers.length && browser == null; i++)
        if (isCommandAvailable(browsers[i])) {
          browser = browsers[i];
        }

      if (browser == null) {
        throw new BrowserException("No web browser found");
      }

      cmdarray = new String[] {
        browser,
        urlString
      };
      LOG.trace("Using Linux browser '{}' to open URL '{}'", browser, urlString);
    }

    // The process is neither waited on nor checked for its exit code, so a browser that starts and
    // then fails is not reported.
    Runtime.getRuntime().exec(cmdarray);
  }

  /**
   * Is a command available on the target machine?
   * 
   * @return true if it is
   */

  private boolean isCommandAvailable(String command) throws InterruptedException, IOException, BrowserException {
    try {
      Process process = Runtime.getRuntime().exec(new String[] {
        "which", command
      });
      // Blocks until `which` exits; exit code 0 means the command was found on the PATH.
      int rc = process.waitFor();
      return rc == 0;
    } catch (IOException e) {
      // Only this exact message turns into a BrowserException; any other IOException is rethrown
      // unchanged.
      if ("Cannot run program \"which\": error=2, No such file or directory".equals(e.getMessage()))
        throw new BrowserException("'which' utility not available. What kind of server is this?");
      throw e;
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
