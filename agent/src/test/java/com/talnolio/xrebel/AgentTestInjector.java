package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.httpuc.HttpucBindingModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.http.HttpCommonPlugin;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sql.JdbcPlugin;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryListener2;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import com.talnolio.xrebel.traces.stack.StackTraceSnapshot;

import java.io.File;
import java.util.Arrays;

/**
 * The agent's injector with the IO plug-ins these tests drive (JDBC, HTTP, HttpURLConnection, Cassandra, Redis), over the few core
 * bindings the agent's start makes. It is created once per JVM, as XRebelInjector allows.
 */
public final class AgentTestInjector {

  private AgentTestInjector() {
  }

  /**
   * Synchronized so concurrent callers never build injectors at the same time.
   */
  public static synchronized Injector get() {
    // Every property lookup returns null; metadata goes in the system temp directory.
    final RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    // Every plug-in type and name reports enabled, so no module here is turned off by
    // configuration.
    final PluginEnablement allEnabled = new PluginEnablement() {
      public boolean isEnabled(XRebelPluginType pluginType) {
        return true;
      }

      public boolean isEnabled(String name) {
        return true;
      }
    };
    return XRebelInjector.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(PluginEnablement.class).toInstance(allEnabled);
        bind(IOCollector.class).to(IOManager.class);
        // the agent's stack provider without a method trace running: the thread's stack
        bind(StackProvider.class).toInstance(new StackProvider() {
          public StackSnapshot getStackSnapshot() {
            return new StackTraceSnapshot(Thread.currentThread().getStackTrace());
          }
        });
        // Bound under the name default, which is how its users ask for it.
        bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 1, conf));
        // Optional bindings stay absent unless a module sets them, so injecting these listeners
        // works when none does.
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener.class);
        OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener2.class);
        OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
      }
    }, Arrays.<Module>asList(new JdbcPlugin(), new HttpCommonPlugin(), new HttpucBindingModule(),
        new CassandraPlugin(), new RedisModule()));
  }
}
