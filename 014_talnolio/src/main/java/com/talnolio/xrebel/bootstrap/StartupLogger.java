/*
 * Prints startup messages through the console logger. For an application it joins the base URL's
 * protocol and authority with the servlet context path and prints that URL, also with the UI path
 * appended. When the base URL cannot be parsed, it falls back to the context name. It also prints
 * the log file path and a version banner built from the runtime.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.StartupNotifier;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

@Singleton
public class StartupLogger implements StartupNotifier {

    private final XRebelRuntime runtime;
    private final ConsoleLogger consoleLogger;

    public StartupLogger(XRebelRuntime runtime, ConsoleLogger consoleLogger) {
        this.runtime = runtime;
        this.consoleLogger = consoleLogger;
    }

    @Override
    public void logStartup(XrServletContext servletContext, String baseUrl) {
        // buildUiUrl returns null only when the base URL is malformed, which selects the fallback
        // messages below.
        String xrebelUrl = buildUiUrl(servletContext.getContextPath(), baseUrl);
        if (xrebelUrl != null) {
            consoleLogger.showInfo("Started XRebel for application: {}", xrebelUrl);

            String xrebelUiUrl = xrebelUrl.endsWith("/") ? (xrebelUrl + "xrebel") : (xrebelUrl + "/xrebel");
            consoleLogger.showInfo("XRebel UI is available at {}", xrebelUiUrl);
        } else {
            String name = servletContext.getServletContextName();
            if (name == null) {
                name = servletContext.getContextPath();
            }
            consoleLogger.showInfo("Started XRebel for application: '{}'", name);
            consoleLogger.showInfo("Add '/xrebel' to the application URL to access the dedicated XRebel UI");
        }
    }

    private String buildUiUrl(String appUrl, String baseAppUrl) {
        try {
            URL url = new URL(baseAppUrl);

            String base = formatBaseUrl(url);
            if (appUrl == null || "".equals(appUrl)) {
                return base + "/";
            } else {
                return base + appUrl;
            }
        } catch (MalformedURLException ex) {
            return null;
        }

    }

    private String formatBaseUrl(URL url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url.getProtocol());
        sb.append(":");

        // When the authority is null or empty, only "protocol:" is returned, with no "//".
        if (url.getAuthority() != null && url.getAuthority().length() > 0) {
            sb.append("//");
            sb.append(url.getAuthority());
        }

        return sb.toString();
    }

    public void logLogFile(File logFile) {
        consoleLogger.showInfo("Starting logging to file: " + logFile.getAbsolutePath());
    }

    public void logBanner() {
        (new VersionBanner(this.runtime)).logBannerToConsole(this.consoleLogger);
    }

}
