/*
 * Singleton command-line handler for license commands. handle checks only the first argument and
 * runs -license, -activate, -go-offline or -go-online, returning false for anything else so that
 * other handlers can try. Each command first sets up logging, then works through the injected
 * LicenseSourceFinder and prints the resulting license banner to the console. Any exception goes
 * to fail, which prints it and exits the process with status 1; -activate also exits with status 1
 * when given the wrong number of arguments.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bootstrap.VersionBanner;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertyConfig;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;

import java.io.File;

@Singleton
public class LicenseCliHandler implements CommandLineHandler {

  /**
   * Static, so all instances share one console built from the default streams when the class is
   * loaded.
   */
  private static final ConsoleLogger console = new StandardConsoleLogger(LoggingStreams.createDefault(), "");

  private LicenseSourceFinder licenseService;

  @Inject
  public LicenseCliHandler(LicenseSourceFinder licenseService) {
    this.licenseService = licenseService;
  }

  @Override
  public boolean handle(String[] args) {
    // An empty array matches no branch and returns false, and later arguments are left for each
    // command to check.
    if (args.length > 0 && "-license".equals(args[0])) {
      showLicense();
      return true;
    } else if (args.length > 0 && "-activate".equals(args[0])) {
      activate(args);
      return true;
    } else if (args.length > 0 && "-go-offline".equals(args[0])) {
      goOffline(args);
      return true;
    } else if (args.length > 0 && "-go-online".equals(args[0])) {
      goOnline();
      return true;
    }
    return false;
  }

  /**
   * Logging is set up for each command when it runs, not when the handler is constructed. The log
   * goes to the metadata directory; null is passed for the log writer here.
   */
  private void initialize() {
    ProductRuntime runtime = new ProductRuntime();
    File metadataDirectory = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();
    PropertyConfig propertyMapSource = new PropertyConfig(runtime);
    BundledLoggerFactory.enableRealLoggers();
    LoggingStreams streams = LoggingStreams.createDefault();
    RebelLogger.initialize(new PropertySourceReader(propertyMapSource), new RuntimeLoggingConfig(runtime, metadataDirectory, streams.stdOut, streams.stdErr), null);
  }

  private void showLicense() {
    initialize();
    try {
      new VersionBanner(new XRebelRuntimeInfo()).logBannerToConsole(console);
      LicenseMessageFactory.forLicense(licenseService.createSource().getLicense()).logBannerToConsole(console);
    } catch (Exception e) {
      fail(e, "Failed to query license information");
    }
  }

  private void activate(String[] args) {
    initialize();
    // Exactly three arguments are required (flag, server URL, email); otherwise usage is shown and
    // the process exits, so args[1] and args[2] are read only after this check.
    if (args.length != 3) {
      console.showInfo("\nUsage: java -jar xrebel.jar -activate $LICENSE_SERVER_URL $EMAIL");
      System.exit(1);
    }
    String licServerTeamUrl = args[1];
    String userEmail = args[2];
    try {
      LicenseSource licenseSource = licenseService.activate(licServerTeamUrl, userEmail);
      LicenseMessageFactory.forLicense(licenseSource.getLicense()).logBannerToConsole(console);
      console.showInfo("\nActivation success! (License Server team url '{}' and email '{}')", licServerTeamUrl, userEmail);
    } catch (Exception e) {
      fail(e, "Failed to activate XRebel! (License Server team url '{}' and email '{}'", licServerTeamUrl, userEmail);
    }
  }

  private void goOffline(String[] args) {
    initialize();
    int days;
    // For example, "-go-offline 7" gives 7 days, while "-go-offline" alone or "-go-offline abc"
    // falls back to 1 day; "-3" also falls back because isNumeric rejects the sign.
    if (args.length != 1 && isInteger(args[1])) {
      days = Integer.parseInt(args[1]);
    } else {
      console.showInfo("\nUsage: java -jar xrebel.jar -go-offline $NUM_DAYS\n" +
          "Will use the default number of 1 day.");
      days = 1;
    }
    try {
      LicenseSource licenseSource = licenseService.createSource();
      // Offline seats are taken only from license server sources; any other type throws here and
      // ends in fail.
      if (licenseSource.getType() != LicenseType2.LICSERVER) {
        throw new IllegalStateException("Can only go offline when using a License Server!");
      }
      LicenseServerSource lseSource = (LicenseServerSource) licenseSource;
      lseSource.activate(days);
      LicenseMessageFactory.forLicense(licenseSource.getLicense()).logBannerToConsole(console);
      // The suffix turns 1 into "1 day" and 7 into "7 days"; 0 also gets "s".
      console.showInfo("\nSuccessfully acquired an offline seat for {} day{}.", days, days != 1 ? "s" : "");
    } catch (Exception e) {
      fail(e, "Failed to acquire an offline seat");
    }
  }

  private void goOnline() {
    initialize();
    try {
      LicenseSource licenseSource = licenseService.createSource();
      if (licenseSource.getType() != LicenseType2.LICSERVER) {
        throw new IllegalStateException("Can only go online when using a License Server!");
      }
      LicenseServerSource lseSource = (LicenseServerSource) licenseSource;
      // Only license server sources can reach here, so the cast above holds and deactivate
      // releases the seat taken by -go-offline.
      lseSource.deactivate();
      LicenseMessageFactory.forLicense(licenseSource.getLicense()).logBannerToConsole(console);
      console.showInfo("\nSuccessfully released the offline seat!");
    } catch (Exception e) {
      fail(e, "Failed to release the offline seat");
    }
  }

  private static void fail(Throwable e, String message, Object... args) {
    // The varargs fill the {} placeholders in the message, for example the URL and email from
    // activate.
    console.showError("\n" + message + ":\n", args);
    System.err.println(e);
    e.printStackTrace();
    // Because this exits, handle's return true is reached only when the command succeeded.
    System.exit(1);
  }

  private static boolean isInteger(String s) {
    // isNotEmpty rejects null and "", and isNumeric accepts only digit characters, so signs and
    // decimal points make this false.
    return StringUtils.isNotEmpty(s) && StringUtils.isNumeric(s);
  }
}
