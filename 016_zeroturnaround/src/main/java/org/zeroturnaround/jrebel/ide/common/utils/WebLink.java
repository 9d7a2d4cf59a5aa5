package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.common.util.BrowserUtil;

/**
 * Web pages the plug-ins link to, opened in the system browser off the calling thread.
 */
public class WebLink {

  public static void browse(String url) {
    Thread thread = new Thread(() -> BrowserUtil.silentOpenLink(url), "rebel-open-link");
    // A daemon thread, so a slow browser launch never keeps the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }
}
