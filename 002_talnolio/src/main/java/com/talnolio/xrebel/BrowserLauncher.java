/*
 * Opens a URL in a browser by trying, in order, the java.awt.Desktop API, then on macOS the
 * com.apple.eio.FileManager.openURL method found by reflection, and otherwise a native command.
 * That command is rundll32 with url.dll on Windows, and elsewhere the first browser program that
 * `which` finds. A failed Desktop attempt is only logged and falls through to the platform
 * branches, while failures in those branches raise BrowserLaunchException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * Opens a web browser with the provided URL.
 * This might not work in all systems.
 */
public class BrowserLauncher {

  private static final Logger log = LoggerFactory.getLogger("Desktop");

  public void open(String url) throws InterruptedException, IOException, BrowserLaunchException {

    log.trace("open URL '{}'", url);

    // Any exception here, including a malformed URI, is logged, and the platform-specific
    // fallbacks are tried instead.
    try {
      if (Desktop.isDesktopSupported()) {
        log.trace("Using Java Desktop API to open URL '{}'", url);
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
    }
    catch (Exception e) {
      log.error("java.awt.Desktop.browse() did not work: " + e);
    }

    if (Platform.isMac()) {
      try {
        Class<?> clazz = Class.forName("com.apple.eio.FileManager");
        Method method = clazz.getDeclaredMethod("openURL", new Class[] { String.class });
        log.trace("Using " + clazz + " to open URL '" + url + "'");
        method.invoke(null, new Object[] { url });
      } catch (Exception e) {
        throw new BrowserLaunchException("Unable to open URL with OSX-specific FileManager class", e);
      }
      return;
    }

    String[] commands = null;
    if (Platform.isWindows()) {
      // Windows
      commands = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
      log.trace("Using Windows API to open URL '{}'", url);

    } else {
      // assume Linux or some Unix
      // make sure there's at least one browser on the system.
      String[] browsers = { "xdg-open", "sensible-browser", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
      String browser = null;
      // Stops at the first program in list order that `which` finds. For example, with no xdg-open
      // or sensible-browser but firefox installed, `which` runs three times and firefox is chosen.
      for (int count = 0; count < browsers.length && browser == null; count++) {
        if (hasCommand(browsers[count])) {
          browser = browsers[count];
        }
      }

      if (browser == null) {
        throw new BrowserLaunchException("No web browser found");

      } else {
        commands = new String[] { browser, url };
        log.trace("Using Linux browser '{}' to open URL '{}'", browser, url);
      }
    }

    // The launched process is neither waited on nor checked, so a browser that fails after it
    // starts raises nothing here.
    Runtime.getRuntime().exec(commands);
  }

  private boolean hasCommand(String command) throws InterruptedException, IOException, BrowserLaunchException {
    String unixHelpCmd = "which";
    try {
      Process process = Runtime.getRuntime().exec(new String[] { unixHelpCmd, command });
      // A zero exit status from `which` counts as the command being present; this call blocks
      // until `which` finishes.
      return process.waitFor() == 0;
    }
    catch (IOException e) {
      // Only an IOException with exactly this message becomes BrowserLaunchException; any other
      // IOException propagates unchanged.
      if ("Cannot run program \"which\": error=2, No such file or directory".equals(e.getMessage())) {
        throw new BrowserLaunchException("'which' utility not available. What kind of server is this?");
      }
      throw e;
    }
  }

  public static class BrowserLaunchException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrowserLaunchException(String message) {
      super(message);
    }

    public BrowserLaunchException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
