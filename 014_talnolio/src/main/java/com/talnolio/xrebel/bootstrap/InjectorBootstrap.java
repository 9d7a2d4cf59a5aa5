package com.talnolio.xrebel.bootstrap;

// not in the build yet: import com.talnolio.xrebel.AppServerPlugin;
import com.talnolio.xrebel.AutoUpdateModule;
import com.talnolio.xrebel.ClassLoaderIntegrationPlugin;
import com.talnolio.xrebel.CassandraPlugin;
import com.talnolio.xrebel.DynamoDBPlugin;
import com.talnolio.xrebel.EquinoxPlugin;
import com.talnolio.xrebel.HBaseModule;
// not in the build yet: import com.talnolio.xrebel.IoTrackingPlugin;
import com.talnolio.xrebel.JBossPlugin;
import com.talnolio.xrebel.JdkPatchesPlugin;
// not in the build yet: import com.talnolio.xrebel.LoggingPlugin;
import com.talnolio.xrebel.RabbitMqModule;
import com.talnolio.xrebel.RedisModule;
// not in the build yet: import com.talnolio.xrebel.RequestTrackingPlugin;
import com.talnolio.xrebel.ResourceBundlePlugin;
import com.talnolio.xrebel.RmiPlugin;
import com.talnolio.xrebel.SchedulerPlugin;
// not in the build yet: import com.talnolio.xrebel.ServerIntegrationPlugin;
// not in the build yet: import com.talnolio.xrebel.ServletAsyncPlugin;
// not in the build yet: import com.talnolio.xrebel.ServletContainerPlugin;
import com.talnolio.xrebel.SpringLoadedPlugin;
// not in the build yet: import com.talnolio.xrebel.WebContainerPlugin;
import com.talnolio.xrebel.WebUiModule;
import com.talnolio.xrebel.sdk.async.AsyncPlugin;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.CouchbasePlugin;
import com.talnolio.xrebel.customprofiling.CustomProfilingPlugin;
import com.talnolio.xrebel.io.httpuc.HttpucBindingModule;
import com.talnolio.xrebel.io.jms.JmsPlugin;
import com.talnolio.xrebel.licensing.LicensingPlugin;
import com.talnolio.xrebel.logbook.LogbookPlugin;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.PluginMetadataRegistry;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.mongodb3.MongoDB3PluginModule;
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
import com.talnolio.xrebel.sql.JdbcPlugin;

import java.util.ArrayList;
import java.util.List;

public class InjectorBootstrap {

    private static final Logger log = LoggerFactory.getLogger("Bootstrap");

    /**
     * The injector has to exist before services are activated.
     */
    public static void start(AgentContext module) {
        createInjector(module);
        ServicesActivator.activate(module.bootstrapServices);
    }

    private static void createInjector(AgentContext module) {
        XRebelInjector.createInjector(module, buildModules(module));
    }

    private static List<Module> buildModules(AgentContext module) {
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
                if (!connectionSpyFactory.isEnabled(plugin.defaultMetadata.name)) {
                    log.info("Plug-in {} is disabled", plugin.defaultMetadata.name);
                    continue;
                }
            }
            log.info("Loading plug-in {}", plugin.defaultMetadata.name);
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
        // not in the build yet: bytemanModules.add(new ServerIntegrationPlugin());
        // not in the build yet: bytemanModules.add(new AppServerPlugin());
        // not in the build yet: bytemanModules.add(new WebContainerPlugin());
        bytemanModules.add(new JBossPlugin());
        // not in the build yet: bytemanModules.add(new ServletContainerPlugin());
        bytemanModules.add(new SpringLoadedPlugin());
        bytemanModules.add(new JdkPatchesPlugin());
        bytemanModules.add(new ResourceBundlePlugin());
        bytemanModules.add(new RequestIntegrationPlugin());
        // not in the build yet: bytemanModules.add(new RequestTrackingPlugin());
        bytemanModules.add(new TracesPlugin());
        bytemanModules.add(new SessionModule());

        bytemanModules.add(new HttpCommonPlugin());
        bytemanModules.add(new HttpucBindingModule());
        bytemanModules.add(new HttpAsyncClientCorePlugin());
        bytemanModules.add(new HttpCore4CorePlugin());
        bytemanModules.add(new HttpClient3CorePlugin());
        bytemanModules.add(new MongoDBPlugin());
        bytemanModules.add(new MongoDB3PluginModule());
        // not in the build yet: bytemanModules.add(new IoTrackingPlugin());
        bytemanModules.add(new HBaseModule());
        bytemanModules.add(new RedisModule());
        bytemanModules.add(new CassandraPlugin());
        bytemanModules.add(new DynamoDBPlugin());
        bytemanModules.add(new JdbcPlugin());
        bytemanModules.add(new ReportingPlugin());
        bytemanModules.add(new OrmPlugin());
        // not in the build yet: bytemanModules.add(new LoggingPlugin());
        bytemanModules.add(new LogbookPlugin());
        bytemanModules.add(new RmiPlugin());
        bytemanModules.add(new QuartzPlugin());
        bytemanModules.add(new JmsPlugin()); // jms
        bytemanModules.add(new SchedulerPlugin());
        bytemanModules.add(new RabbitMqModule());
        bytemanModules.add(new RemoteEventsPlugin());
        bytemanModules.add(new AsyncPlugin());
        // not in the build yet: bytemanModules.add(new ServletAsyncPlugin());
        bytemanModules.add(new WebUiModule());
        bytemanModules.add(new CouchbasePlugin());
        bytemanModules.add(new AutoUpdateModule());
        bytemanModules.add(new LicensingPlugin());
        bytemanModules.add(new CustomProfilingPlugin());

        return bytemanModules;
    }

}
