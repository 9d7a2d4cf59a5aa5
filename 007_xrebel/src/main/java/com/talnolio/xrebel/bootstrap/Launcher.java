/*
 * Command-line entry point of the agent jar. With "-license" as the first argument, it builds the
 * runtime and configuration as the agent does, shows the start-up notice and runs the license
 * strategy chosen for the configured license source. With any other arguments, it prints a report
 * telling how to add the agent to a server command line.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.ReportBase;
import com.talnolio.xrebel.LicenseSourceFinder;
import com.talnolio.xrebel.LicenseSourceType;
import com.talnolio.xrebel.LicenseStrategy;
import com.talnolio.xrebel.LicenseStrategyFactory;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.conf.DefaultConfiguration;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertiesConfiguration;
import com.talnolio.xrebel.conf.PropertiesLoader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;
import com.talnolio.xrebel.sdk.logging.console.StandardConsoleLogger;

import java.io.File;

public class Launcher {

    /**
     * Report whose two lines ask for a -javaagent entry and point to the readme.
     */
    private static class LicenseUsageReport extends ReportBase {
        LicenseUsageReport(XRebelRuntime runtime) {
            super(runtime);
        }

        @Override
        protected void buildReport() {
            addLine(" Add -javaagent:xrebel.jar to your server's command line.");
            addLine(" See readme.txt or http://docs.example/agent/ for more details.");
        }
    }

    public static void main(final String[] params) {
        // Only the first argument is checked; further arguments are ignored.
        if (params.length > 0 && "-license".equals(params[0])) {
            showLicenseStatus();
        } else {
            System. out.println(new LicenseUsageReport(new ProductRuntime()).render());
        }
    }

    private static void showLicenseStatus() {
        try {
            ProductRuntime runtime = new ProductRuntime();
            File metadataDirectory = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();
            PropertiesConfiguration global = new PropertiesLoader(runtime).load();
            // Unlike agent start-up, the properties are passed straight to RebelConfiguration
            // without a PropertySourceReader.
            RebelConfiguration configuration = new RebelConfiguration(global, metadataDirectory);

            XRebelExecutorService executorService = new XRebelExecutorService(configuration);
            StandardConsoleLogger logger = new StandardConsoleLogger(LoggingStreams.createDefault(), "");
            StartupNotifier notifier = new StartupNotifier(runtime, logger);
            notifier.showUi();

            DefaultConfiguration config = new DefaultConfiguration(
                configuration, new PreferencesBridge(configuration, runtime));

            LicenseSourceFinder finder = new LicenseSourceFinder(new EvaluationPeriod(config.getPreferences()), config, null, executorService);
            final LicenseStrategy s;
            // For a license server source, a separate finder without an evaluation period reads
            // the license file, and the strategy is built from that source. Otherwise the finder
            // with the evaluation period creates the source, and the strategy is built from its
            // license.
            if (config.getLicense() == LicenseSourceType.LICSERVER) {
                s = LicenseStrategyFactory.createForSource(new LicenseSourceFinder(null, config, null, executorService).readLicenseFile());
            } else {
                s = LicenseStrategyFactory.createForLicense(finder.createSource().getLicense());
            }
            s.run(logger);
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

}
