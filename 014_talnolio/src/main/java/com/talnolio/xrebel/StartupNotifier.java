package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Tells the user on the console that the agent started for a web application, and where its UI is.
 */
public interface StartupNotifier {

  void logStartup(XrServletContext servletContext, String baseUrl);

}
