package com.talnolio.xrebel;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.backend.Backend;
import stubs.backend.UsageReportHandler;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * A15: an error the agent reports is sent to the configured error report service (here the
 * backend stand-in).
 */
public class ErrorReportTest {

  private HttpServer backend;

  @Before
  public void startBackend() throws Exception {
    backend = Backend.start(0);
    System.setProperty("xrebel.bugsnag.endpoint", "http://127.0.0.1:" + backend.getAddress().getPort() + UsageReportHandler.PATH + "/errors");
  }

  @After
  public void stopBackend() {
    ErrorReporter.setInstance(null);
    System.clearProperty("xrebel.bugsnag.endpoint");
    backend.stop(0);
  }

  @Test
  public void errorReportReachesBackend() throws Exception {
    XRebelRuntimeInfo runtime = new XRebelRuntimeInfo() {
      {
        overriddenVersion = "4.0.0";
      }
    };
    BugsnagConf conf = new BugsnagConf("staging-key", "production-key", true, "installation-guid", runtime,
        Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap());
    ErrorReporter reporter = new ErrorReporter(conf);
    ErrorReporter.setInstance(reporter);
    reporter.start();

    ErrorReporter.report(new BugsnagEvent("Failed to profile request", "main", "Core", new IllegalStateException("broken state")));

    assertTrue(waitForReport("broken state"));
  }

  private static boolean waitForReport(String text) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      List<String> received = UsageReportHandler.received();
      for (String report : received) {
        if (report.startsWith("POST " + UsageReportHandler.PATH + "/errors") && report.contains(text)) {
          return true;
        }
      }
      Thread.sleep(100);
    }
    return false;
  }
}
