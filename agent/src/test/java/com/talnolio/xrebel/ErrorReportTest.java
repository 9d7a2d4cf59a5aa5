package com.talnolio.xrebel;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.GuidProvider;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.reporting.ErrorReportingStarter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.backend.Backend;
import stubs.backend.UsageReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import static org.junit.Assert.assertTrue;

/**
 * An error the agent reports is sent to the error report service that its configuration
 * names (here in the properties a xrebel.properties file gives); the backend stand-in prints it.
 */
public class ErrorReportTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer backend;
  private final PrintStream out = System.out;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Before
  public void startBackend() throws Exception {
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    backend = Backend.start(0);
  }

  @After
  public void stopBackend() {
    // Clears the reporter this test installed so later tests do not send reports here.
    ErrorReporter.setInstance(null);
    backend.stop(0);
    // Puts back the stream saved when the test object was built.
    System.setOut(out);
  }

  @Test
  public void errorReportReachesBackend() throws Exception {
    Properties properties = new Properties();
    // Points the error endpoint at the local backend's errors path.
    properties.setProperty("xrebel.bugsnag.endpoint", "http://127.0.0.1:" + backend.getAddress().getPort() + UsageReportHandler.PATH + "/errors");
    RebelConfiguration conf = new RebelConfiguration(properties::getProperty, tmp.getRoot());
    XRebelRuntimeInfo runtime = new XRebelRuntimeInfo() {
      {
        overriddenVersion = "4.0.0";
      }
    };
    // postInitialize installs the reporter that ErrorReporter.report uses below.
    new ErrorReportingStarter(conf, runtime, UserSettingsManager.create(conf).getSettings(),
        new GuidProvider(new PreferencesBridge(conf, new ProductRuntime()))).postInitialize();

    ErrorReporter.report(new BugsnagEvent("Failed to profile request", "main", "Core", new IllegalStateException("broken state")));

    // The report may arrive after report returns, so the output is polled.
    assertTrue(waitForReport("broken state"));
  }

  private boolean waitForReport(String text) throws Exception {
    // Up to 100 checks 100 ms apart: about ten seconds before giving up.
    for (int i = 0; i < 100; i++) {
      for (String line : printed.toString("UTF-8").split("\n")) {
        if (line.contains("POST " + UsageReportHandler.PATH + "/errors") && line.contains(text)) {
          return true;
        }
      }
      Thread.sleep(100);
    }
    return false;
  }
}
