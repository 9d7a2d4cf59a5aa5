package com.talnolio.xrebel.mongodb3.dependent;

import static com.talnolio.xrebel.ModuleTestSupport.jarOf;
import static com.talnolio.xrebel.ModuleTestSupport.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStub;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.ModuleTestSupport.InstrumentingLoader;
import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * MongoDB driver 3, as the agent joins it: MongoDB3Module registers its class processors and
 * the dependent module stub; the driver classes are loaded through those processors, the dependent
 * module (012) is started in a child loader of the application's loader the way the module loader
 * does it, and application code runs against an in-memory MongoDB server on 127.0.0.1 inside a
 * profiled request. Behind the licence check: the request context is opened directly.
 */
public class MongoDB3InstrumentationTest {

  @Test
  public void driverCallsInAProfiledRequestAreRecorded() throws Exception {
    MongoServer server = new MongoServer(new MemoryBackend());
    // Port 0 lets the system pick a free port, which is read back when the app is built.
    server.bind("127.0.0.1", 0);
    try {
      final Map<String, List<BytecodeProcessor>> hooks = new HashMap<String, List<BytecodeProcessor>>();
      final List<DependentModuleStub<?>> stubs = new ArrayList<DependentModuleStub<?>>();
      // The property source answers null for every name, so no property is set.
      RebelConfiguration configuration = new RebelConfiguration(new PropertySource() {
        public String getProperty(String name) {
          return null;
        }
      }, new File(System.getProperty("java.io.tmpdir")));
      IOManager io = new IOManager(configuration, new StackProvider() {
        public StackSnapshot getStackSnapshot() {
          return null;
        }
      }, Optional.absent(), Optional.absent(), Optional.absent());

      // as at agent start: a global context (here never started), so driver threads outside a request record nothing
      CurrentSinks.init(new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP), null);

      // The module is built directly from io and the configuration rather than from an injector.
      // Its initialize must register exactly one stub.
      MongoDB3Module module = new MongoDB3Module(io, configuration);
      module.initialize(recording(hooks, stubs));
      assertEquals("the dependent module stub is registered", 1, stubs.size());

      URL driverJar = jarOf(com.mongodb.MongoClient.class);
      URL appClasses = jarOf(com.talnolio.xrebel.mongodb3.dependent.app.ShopApp.class);
      // The dependent module's classes are found through the jar or folder that holds
      // MongoDBCollectorImpl, which is also where MongoDB3Plugin is loaded from.
      URL moduleClasses = jarOf(MongoDBCollectorImpl.class);
      // The driver, bson and app packages are loaded here so that the processors in hooks apply to
      // them.
      InstrumentingLoader appLoader = new InstrumentingLoader(getClass().getClassLoader(),
          new URL[] {driverJar, appClasses}, hooks, "com.mongodb.", "org.bson.", "com.talnolio.xrebel.mongodb3.dependent.app.");
      // the dependent module is started in a child of the application's loader, as the module loader does
      InstrumentingLoader moduleLoader = new InstrumentingLoader(appLoader, new URL[] {moduleClasses},
          new HashMap<String, List<BytecodeProcessor>>(), "com.talnolio.xrebel.mongodb3.dependent.");
      @SuppressWarnings("unchecked")
      DependentModule<MongoDB3Module> plugin = (DependentModule<MongoDB3Module>)
          moduleLoader.loadClass("com.talnolio.xrebel.mongodb3.dependent.MongoDB3Plugin").newInstance();
      // The plugin is given the same module whose stub was registered above.
      plugin.initialize(module);

      // This opens the profiled request. It is stopped in the finally block, so a failing app call
      // still closes it.
      RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
        public RequestContext get() {
          return new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP);
        }
      });
      Object found;
      try {
        // The app is looked up by name through appLoader so that its driver calls use the
        // instrumented classes. The int port is boxed to match the Integer constructor.
        Callable<?> app = (Callable<?>) appLoader.loadClass("com.talnolio.xrebel.mongodb3.dependent.app.ShopApp")
            .getConstructor(Integer.class).newInstance(server.getLocalAddress().getPort());
        found = app.call();
      } finally {
        CurrentSinks.stop(request);
      }
      assertEquals("ann", found);

      Collection<IOQuery> queries = request.getElements(IOQuery.class);
      List<String> bodies = new ArrayList<String>();
      for (IOQuery q : queries) {
        // Stubs stand for a query that is completed later, so the body is read from the final
        // query. Any other query is read as it is.
        IOQuery finalQuery = q instanceof IOQueryStub ? ((IOQueryStub) q).getFinalIOQuery() : q;
        bodies.add(((MongoDB3IOQuery) finalQuery).body);
      }
      // driver 3.12 sends both operations as commands (OP_MSG), rendered as shell runCommand calls
      assertEquals("recorded: " + bodies, 2, bodies.size());
      // the request keeps its IO queries in no fixed order: the insert is the one that carries the document
      String insert = bodies.get(0).contains("\"insert\"") ? bodies.get(0) : bodies.get(1);
      // A reference comparison is enough here, because insert is one of the two list elements
      // itself.
      String find = insert == bodies.get(0) ? bodies.get(1) : bodies.get(0);
      // Only the prefix and the document are checked, because the rest of the insert command
      // carries values the driver adds.
      assertTrue(insert, insert.startsWith("use shop;\ndb.runCommand({\"insert\": \"users\""));
      assertTrue(insert, insert.contains("\"name\": \"ann\"}]"));
      // The app's find(...).first() shows up as limit 1 with singleBatch true.
      assertEquals("use shop;\ndb.runCommand({\"find\": \"users\", \"filter\": {\"name\": \"ann\"}, \"limit\": 1, \"singleBatch\": true});",
          find);
    } finally {
      server.shutdownNow();
    }
  }
}
