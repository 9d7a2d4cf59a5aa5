package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BackendUrlProvider;
import com.talnolio.xrebel.CliCommandHandler;
import com.talnolio.xrebel.LicenseCliHandler;
import com.talnolio.xrebel.LicenseSourceFinder;
import com.talnolio.xrebel.PidFileManager;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.SettingsManager;
import com.talnolio.xrebel.UpdateChecker;
import com.talnolio.xrebel.UpdateInstaller;
import com.talnolio.xrebel.UpdateSettings;
import com.talnolio.xrebel.UpdaterCommandHandler;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntimeInfo;
import com.talnolio.xrebel.conf.DefaultConfiguration;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertyConfig;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.io.File;

/**
 * The agent's command line for the licence commands (-license, -activate, -go-offline,
 * -go-online) and the updater (-updater, started by SubProcessLauncher): the first handler that
 * knows the command runs it. Reached through the jar's main
 * class (AgentMain, LicenseTool) or started directly with -cp.
 */
public class Main {

  public static void main(String[] args) {
    // With no arguments the message shows "(none)".
    if (!run(args)) {
      System.out.println("Unknown command: " + (args.length > 0 ? args[0] : "(none)")
          + ". Commands: -license, -activate <license server url> <email>, -go-offline [days], -go-online");
    }
  }

  /**
   * False when no handler knows the command.
   */
  public static boolean run(String[] args) {
    ProductRuntime runtime = new ProductRuntime();
    // The metadata directory is found by the product's unixname, so it must be known before the
    // configuration is built.
    File metadataDir = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();
    RebelConfiguration configuration = new RebelConfiguration(new PropertyConfig(runtime), metadataDir);
    // The configuration is applied back to the runtime before the services below read from it.
    runtime.applyConfiguration(configuration);

    XRebelExecutorService executorService = new XRebelExecutorService("default", 10, configuration);
    DefaultConfiguration settings = new DefaultConfiguration(configuration, new PreferencesBridge(configuration, runtime));
    LicenseSourceFinder licenseService = new LicenseSourceFinder(new EvaluationPeriod(settings.getPreferences()), settings, null,
        executorService);

    XRebelRuntimeInfo runtimeInfo = new XRebelRuntimeInfo();
    runtimeInfo.applyConfiguration(configuration);
    // The update path is built for every command, licence ones too, because all handlers exist
    // before the command is matched.
    UpdateSettings updateSettings = new UpdateSettings(configuration, runtimeInfo,
        new UpdateChecker(new BackendUrlProvider(configuration)), SettingsManager.create(configuration));

    // Handlers are asked in this order and the first that accepts the arguments wins, so licence
    // commands are tried before -updater.
    CliCommandHandler[] handlers = { new LicenseCliHandler(licenseService),
        new UpdaterCommandHandler(new UpdateInstaller(new PidFileManager(updateSettings))) };
    for (CliCommandHandler handler : handlers) {
      if (handler.handle(args)) {
        return true;
      }
    }
    return false;
  }
}
