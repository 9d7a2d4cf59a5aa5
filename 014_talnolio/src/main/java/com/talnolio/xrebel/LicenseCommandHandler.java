package com.talnolio.xrebel;

import com.talnolio.xrebel.bootstrap.UpdateBanner;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.conf.ConfigSource;
import com.talnolio.xrebel.conf.ConfigSourceLoader;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.TempDirResolver;
import com.talnolio.xrebel.logging.LogOutputSettings;
import com.talnolio.xrebel.logging.LoggingConfigurator;
import com.talnolio.xrebel.logging.sdk.InternalLoggingConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;

import java.io.File;

@Singleton
public class LicenseCommandHandler implements CliCommandHandler {

  /**
   * The prefix is empty, so console output has no tag.
   */
  private static final ConsoleLogger console = new StandardConsoleLogger(LoggingStreams.createDefault(), "");

  private LicenseSourceFinder licenseService;

  @Inject
  public LicenseCommandHandler(LicenseSourceFinder licenseService) {
    this.licenseService = licenseService;
  }

  @Override
  public boolean handle(String[] args) {
    // Only the first argument selects the command; unknown flags return false for another handler.
    if (args.length > 0 && "-license".equals(args[0])) {
      printLicenseInfo();
      return true;

    } else if (args.length > 0 && "-activate".equals(args[0])) {
      activateLicense(args);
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
   * Sets up logging with no console streams and the default temp directory, separate from the one
   * in the module.
   */
  private void initLogging() {
    XRebelRuntime runtime = new XRebelRuntimeImpl();
    File defaultTempDir = new TempDirResolver(runtime.getHomeDir()).resolve();
    ConfigSource pc = new ConfigSourceLoader(runtime).load();

    LoggingSetup.prepare();
    InternalLoggingConfiguration logConfig = new InternalLoggingConfiguration(new PropertySourceReader(pc));
    LoggingConfigurator.configure(logConfig, new LogOutputSettings(runtime, defaultTempDir, null, null), null);
  }

  /**
   * Prints license information.
   */
  private void printLicenseInfo() {
    initLogging();

    try {
      UpdateBanner updateBanner = new UpdateBanner(new XRebelRuntimeImpl());
      updateBanner.logBannerToConsole(console);

      LicenseBanners.forLicense(licenseService.findLicenseSource().getLicense()).logBannerToConsole(console);

    } catch (Exception e) {
      reportError(e, "Failed to query license information");
    }
  }

  private void activateLicense(String[] args) {
    initLogging();

    // Exactly three arguments are required; otherwise the process exits with status 1.
    if (args.length != 3) {
      console.showInfo("\nUsage: java -jar xrebel.jar -activate $LICENSE_SERVER_URL $EMAIL");
      System.exit(1);
    }

    String licServerUrl = args[1];
    String email = args[2];

    try {
      LicenseSource licSource = licenseService.activateFromSource(licServerUrl, email);

      LicenseBanners.forLicense(licSource.getLicense()).logBannerToConsole(console);
      console.showInfo("\nActivation success! (License Server team url '{}' and email '{}')", licServerUrl, email);

    } catch (Exception e) {
      reportError(e, "Failed to activate XRebel! (License Server team url '{}' and email '{}'", licServerUrl, email);
    }
  }

  private void goOffline(String[] args) {
    initLogging();

    int numDays;

    // A missing or non-numeric day count falls back to 1 day with a usage note.
    if (args.length == 1 || !isNumeric(args[1])) {
      console.showInfo("\nUsage: java -jar xrebel.jar -go-offline $NUM_DAYS\nWill use the default number of 1 day.");
      numDays = 1;
    } else {
      // StringUtils.isNumeric accepts digit strings too large for int, which makes parseInt throw
      // here, outside the try.
      numDays = Integer.parseInt(args[1]);
    }

    try {
      LicenseSource licSource = licenseService.findLicenseSource();

      // Only a license server source can take or release an offline seat; other modes end in the
      // error report.
      if (licSource.getMode() != LicenseMode.LICSERVER) {
        throw new IllegalStateException("Can only go offline when using a License Server!");
      }

      ((LicenseServerSource) licSource).activate(numDays);

      LicenseBanners.forLicense(licSource.getLicense()).logBannerToConsole(console);
      // The plural suffix is added for every count except 1, so 0 days reads "0 days".
      console.showInfo("\nSuccessfully acquired an offline seat for {} day{}.", numDays, ((numDays != 1) ? "s" : ""));

    } catch (Exception e) {
      reportError(e, "Failed to acquire an offline seat");
    }
  }

  private void goOnline() {
    initLogging();

    try {
      LicenseSource licSource = licenseService.findLicenseSource();

      if (licSource.getMode() != LicenseMode.LICSERVER) {
        throw new IllegalStateException("Can only go online when using a License Server!");
      }

      ((LicenseServerSource) licSource).release();

      LicenseBanners.forLicense(licSource.getLicense()).logBannerToConsole(console);
      console.showInfo("\nSuccessfully released the offline seat!");

    } catch (Exception e) {
      reportError(e, "Failed to release the offline seat");
    }
  }

  /**
   * Always ends the process with status 1 after printing the message and stack trace.
   */
  private static void reportError(Throwable e, String msg, Object... args) {
    console.showError("\n" + msg + ":\n", args);
    System.err.println(e);
    e.printStackTrace();
    System.exit(1);
  }

  /**
   * Only plain digit strings pass, so signs and decimals give the default of 1 day.
   */
  private static boolean isNumeric(String str) {
    return StringUtils.isNotEmpty(str) && StringUtils.isNumeric(str);
  }

}
