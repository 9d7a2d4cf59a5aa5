package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.AppServerPlugin;
import com.talnolio.xrebel.AutoUpdateModule;
import com.talnolio.xrebel.ClassLoaderIntegrationPlugin;
import com.talnolio.xrebel.DataStorePlugin;
import com.talnolio.xrebel.EquinoxPlugin;
import com.talnolio.xrebel.HBaseModule;
import com.talnolio.xrebel.IoTrackingPlugin;
import com.talnolio.xrebel.JBossPlugin;
import com.talnolio.xrebel.JdkPatchesPlugin;
import com.talnolio.xrebel.LoggingPlugin;
import com.talnolio.xrebel.RabbitMqModule;
import com.talnolio.xrebel.RedisModule;
import com.talnolio.xrebel.RequestTrackingPlugin;
import com.talnolio.xrebel.ResourceBundlePlugin;
import com.talnolio.xrebel.RmiPlugin;
import com.talnolio.xrebel.SchedulerPlugin;
import com.talnolio.xrebel.ServerIntegrationPlugin;
import com.talnolio.xrebel.ServletAsyncPlugin;
import com.talnolio.xrebel.ServletContainerPlugin;
import com.talnolio.xrebel.SpringLoadedPlugin;
import com.talnolio.xrebel.WebContainerPlugin;
import com.talnolio.xrebel.WebUiModule;
import com.talnolio.xrebel.async.AsyncPlugin;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.couchbase.CouchbasePlugin;
import com.talnolio.xrebel.customprofiling.CustomProfilingPlugin;
import com.talnolio.xrebel.io.httpuc.HttpUrlConnectionPlugin;
import com.talnolio.xrebel.io.jms.JmsPlugin;
import com.talnolio.xrebel.licensing.LicensingPlugin;
import com.talnolio.xrebel.logbook.LogbookPlugin;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.PluginMetadataRegistry;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.mongodb3.MongoDB3Plugin;
import com.talnolio.xrebel.orm.OrmPlugin;
import com.talnolio.xrebel.remote.RemoteEventsPlugin;
import com.talnolio.xrebel.reporting.ReportingPlugin;
import com.talnolio.xrebel.reqint.RequestIntegrationPlugin;
import com.talnolio.xrebel.sdk.io.http.HttpCommonPlugin;
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCorePlugin;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CorePlugin;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CorePlugin;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBPlugin;
import com.talnolio.xrebel.sdk.io.quartz.QuartzPlugin;
import com.talnolio.xrebel.sdk.traces.TracesPlugin;
import com.talnolio.xrebel.session.SessionModule;
import com.talnolio.xrebel.sql.SqlPlugin;

import java.util.ArrayList;
import java.util.List;

public class InjectorBootstrap {

    /**
     * The injector has to exist before services are activated.
     */
    public static void start(RuntimeModule module) {
        createInjector(module);
        ServicesActivator.activate(module.bootstrapServices);
    }

    private static void createInjector(RuntimeModule module) {
        XRebelInjector.createInjector(module, buildModules(module));
    }

    private static List<Module> buildModules(RuntimeModule module) {
        List<XRebelPluginModule> defaultPlugins = defaultPlugins();

        // Has to run before PluginMetadataRegistry.getInstance() below.
        PluginMetadataRegistry.initialize(module.configuration.pluginConfig, defaultPlugins);

        PluginEnablement connectionSpyFactory = PluginMetadataRegistry.getInstance();
        List<Module> bytemanModules = new ArrayList<Module>(50);
        // Core modules come first, then the plugins in the order of defaultPlugins().
        bytemanModules.add(new PluginStateModule(connectionSpyFactory));
        bytemanModules.add(new XRebelGuiceModule());

        // optional plugins are added only when enabled
        for (XRebelPluginModule plugin : defaultPlugins) {
            // Plugins that are not optional are always installed; optional ones only when enabled
            // in the plugin configuration.
            if (plugin.defaultMetadata.optional) {
                if (!connectionSpyFactory.isEnabled(plugin.defaultMetadata.pluginType)) {
                    continue;
                }
            }
            bytemanModules.add(plugin);
        }

        return bytemanModules;
    }

    /**
     * Every known plugin, in install order; PluginMetadataRegistry is given the full list, even those that
     * end up disabled.
     */
    private static List<XRebelPluginModule> defaultPlugins() {
        List<XRebelPluginModule> bytemanModules = new ArrayList<XRebelPluginModule>(50);

        bytemanModules.add(new ClassLoaderIntegrationPlugin());
        bytemanModules.add(new EquinoxPlugin());
        bytemanModules.add(new ServerIntegrationPlugin());
        bytemanModules.add(new AppServerPlugin());
        bytemanModules.add(new WebContainerPlugin());
        bytemanModules.add(new JBossPlugin());
        bytemanModules.add(new ServletContainerPlugin());
        bytemanModules.add(new SpringLoadedPlugin());
        bytemanModules.add(new JdkPatchesPlugin());
        bytemanModules.add(new ResourceBundlePlugin());
        bytemanModules.add(new RequestIntegrationPlugin());
        bytemanModules.add(new RequestTrackingPlugin());
        bytemanModules.add(new TracesPlugin());
        bytemanModules.add(new SessionModule());

        bytemanModules.add(new HttpCommonPlugin());
        bytemanModules.add(new HttpUrlConnectionPlugin());
        bytemanModules.add(new HttpAsyncClientCorePlugin());
        bytemanModules.add(new HttpCore4CorePlugin());
        bytemanModules.add(new HttpClient3CorePlugin());
        bytemanModules.add(new MongoDBPlugin());
        bytemanModules.add(new MongoDB3Plugin());
        bytemanModules.add(new IoTrackingPlugin());
        bytemanModules.add(new HBaseModule());
        bytemanModules.add(new RedisModule());
        bytemanModules.add(new DataStorePlugin());
        bytemanModules.add(new SqlPlugin());
        bytemanModules.add(new ReportingPlugin());
        bytemanModules.add(new OrmPlugin());
        bytemanModules.add(new LoggingPlugin());
        bytemanModules.add(new LogbookPlugin());
        bytemanModules.add(new RmiPlugin());
        bytemanModules.add(new QuartzPlugin());
        bytemanModules.add(new JmsPlugin()); // jms
        bytemanModules.add(new SchedulerPlugin());
        bytemanModules.add(new RabbitMqModule());
        bytemanModules.add(new RemoteEventsPlugin());
        bytemanModules.add(new AsyncPlugin());
        bytemanModules.add(new ServletAsyncPlugin());
        bytemanModules.add(new WebUiModule());
        bytemanModules.add(new CouchbasePlugin());
        bytemanModules.add(new AutoUpdateModule());
        bytemanModules.add(new LicensingPlugin());
        bytemanModules.add(new CustomProfilingPlugin());

        return bytemanModules;
    }

}
