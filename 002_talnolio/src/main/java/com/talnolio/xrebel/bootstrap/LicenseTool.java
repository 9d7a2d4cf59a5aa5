/*
 * Handles the jar when it is run as a program. The argument -license builds the configuration,
 * prints an environment report and logs a license report. Any other non-empty arguments go to
 * Main.run. With no arguments, or when Main.run returns false, a hint on adding the agent to the
 * server command line is printed.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.LicenseSourceFinder;
import com.talnolio.xrebel.LicenseType2;
import com.talnolio.xrebel.LicenseMessageFactory;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.RuntimeInfoReport;
import com.talnolio.xrebel.TextReport;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertyConfig;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.DefaultConfiguration;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.SDKLoggerImpl;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;

public class LicenseTool {

  /**
   * A two-line report telling the user how to attach the agent; it is rendered only by
   * runCommand's fallback branch.
   */
  private static class LicenseMessage extends RuntimeInfoReport {

    LicenseMessage(XRebelRuntime runtime) {
      super(runtime);
    }

    @Override
    protected void fillMessages() {
      addMessage(" Add -javaagent:xrebel.jar to your server's command line.");
      addMessage(" See readme.txt or http://manuals.example/xrebel/ for more details.");
    }

  }

  public static void runCommand(String[] args) {
    // Only the first argument is checked for -license. For other commands the whole array is
    // passed to Main.run.
    if (args.length > 0 && "-license".equals(args[0])) {
      runService();
    } else if (args.length > 0 && Main.run(args)) {
      // the other commands (-activate, -go-offline, -go-online) are the command-line handlers'
    } else {
      System.out.println(new LicenseMessage(new ProductRuntime()).render());
    }
  }

  /**
   * Builds its own ProductRuntime and configuration the same way AgentStarter does, but starts no
   * agent. Any exception is printed to standard error instead of being propagated.
   */
  private static void runService() {
    try {
      ProductRuntime runtime = new ProductRuntime();
      // resolve configuration
      File metadataDir = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();
      RebelConfiguration hardCodedConfiguration = new RebelConfiguration(new PropertyConfig(runtime), metadataDir);

      // A single executor, created with the name "default" and the value 10, is shared by the
      // license source finders below.
      XRebelExecutorService executorService = new XRebelExecutorService("default", 10, hardCodedConfiguration);

      RebelLogger r = RebelLogger.create("XRebel");
      SDKLoggerImpl sdkLogger = new SDKLoggerImpl(r);
      new EnvironmentReporter(runtime, r, System.out).report();

      DefaultConfiguration settings = new DefaultConfiguration(hardCodedConfiguration, new PreferencesBridge(hardCodedConfiguration,
          runtime));
      LicenseSourceFinder licenseManager = new LicenseSourceFinder(new EvaluationPeriod(settings.getPreferences()), settings, null,
          executorService);

      TextReport report;
      // With a license-server setting, a second finder is built with null in place of the
      // EvaluationPeriod. Otherwise the finder built with the evaluation period supplies the
      // license.
      if (settings.getLicense() == LicenseType2.LICSERVER) {
        LicenseSourceFinder manager = new LicenseSourceFinder(null, settings, null, executorService);
        report = LicenseMessageFactory.forLicense(manager.createSource().getLicense());
      } else {
        report = LicenseMessageFactory.forLicense(licenseManager.createSource().getLicense());
      }
      // The report goes through the SDK logger that wraps the "XRebel" RebelLogger, not straight
      // to standard out.
      report.log(sdkLogger);
    } catch (Exception e) {
      System.err.println(e);
      e.printStackTrace();
    }
  }

}
