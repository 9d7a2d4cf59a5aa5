package com.talnolio.xrebel.io.mongodb;

import static com.talnolio.xrebel.ModuleTestSupport.jarOf;
import static com.talnolio.xrebel.ModuleTestSupport.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.ModuleTestSupport.InstrumentingLoader;
import com.talnolio.xrebel.MongoDBIOConverter;
import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBIOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;
import com.talnolio.xrebel.sdk.protocol.io.MongoDBIOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * MongoDB driver 2, as the agent joins it: the MongoDB plug-in is installed in the injector,
 * its core module registers the class processors and the dependent module stub, the driver is
 * loaded through those processors, the nested module (011, shell-mode serializer) is started in a
 * child loader of the application's loader, and application code runs against an in-memory
 * MongoDB server on 127.0.0.1 inside a profiled request. Behind the licence check: the request
 * context is opened directly.
 */
public class MongoDBInstrumentationTest {

  @Test
  public void driverCallsInAProfiledRequestAreRecordedInShellMode() throws Exception {
    MongoServer server = new MongoServer(new MemoryBackend());
    server.bind("127.0.0.1", 0);
    try {
      final RebelConfiguration configuration = new RebelConfiguration(new PropertySource() {
        public String getProperty(String name) {
          return null;
        }
      }, new File(System.getProperty("java.io.tmpdir")));
      final IOManager io = new IOManager(configuration, new StackProvider() {
        public StackSnapshot getStackSnapshot() {
          return null;
        }
      }, Optional.absent(), Optional.absent(), Optional.absent());
      Injector injector = XRebelInjector.createInjector(new AbstractModule() {
        @Override
        protected void configure() {
          bind(IOCollector.class).toInstance(io);
        }
      }, Collections.<Module>singletonList(new com.talnolio.xrebel.sdk.io.mongodb.MongoDBPlugin()));

      // as at agent start: a global context (here never started), so driver threads outside a request record nothing
      CurrentSinks.init(new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP), null);

      Map<String, List<BytecodeProcessor>> hooks = new HashMap<String, List<BytecodeProcessor>>();
      List<DependentModuleStub<?>> stubs = new ArrayList<DependentModuleStub<?>>();
      for (CoreModule module : injector.getInstance(Key.get(new TypeLiteral<Set<CoreModule>>() {}))) {
        module.initialize(recording(hooks, stubs));
      }
      assertEquals("the dependent module stub is registered", 1, stubs.size());

      InstrumentingLoader appLoader = new InstrumentingLoader(getClass().getClassLoader(),
          new URL[] {jarOf(com.mongodb.MongoClient.class), jarOf(com.talnolio.xrebel.io.mongodb.app.ShopApp.class)},
          hooks, "com.mongodb.", "org.bson.", "com.talnolio.xrebel.io.mongodb.app.");
      // the nested module is started in a child of the application's loader, as the module loader does
      InstrumentingLoader moduleLoader = new InstrumentingLoader(appLoader, new URL[] {jarOf(MongoDBPlugin.class)},
          new HashMap<String, List<BytecodeProcessor>>(), "com.talnolio.xrebel.io.mongodb.MongoDBPlugin",
          "com.talnolio.xrebel.io.mongodb.shellmode.");
      @SuppressWarnings("unchecked")
      DependentModule<MongoDBModule> plugin = (DependentModule<MongoDBModule>)
          moduleLoader.loadClass("com.talnolio.xrebel.io.mongodb.MongoDBPlugin").newInstance();
      plugin.initialize(injector.getInstance(MongoDBModule.class));

      RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
        public RequestContext get() {
          return new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP);
        }
      });
      Object found;
      try {
        Callable<?> app = (Callable<?>) appLoader.loadClass("com.talnolio.xrebel.io.mongodb.app.ShopApp")
            .getConstructor(Integer.class).newInstance(server.getLocalAddress().getPort());
        found = app.call();
      } finally {
        CurrentSinks.stop(request);
      }
      assertEquals("ann", found);

      List<String> bodies = new ArrayList<String>();
      for (IOQuery q : request.getElements(IOQuery.class)) {
        bodies.add(q.body);
      }
      assertEquals("recorded: " + bodies, 2, bodies.size());
      // ObjectId(...) is the nested module's shell-mode form (the driver's own JSON would write {"$oid": ...})
      // the request keeps its IO queries in no fixed order
      String insert = bodies.get(0).startsWith("db.users.insert") ? bodies.get(0) : bodies.get(1);
      String find = insert == bodies.get(0) ? bodies.get(1) : bodies.get(0);
      assertTrue(insert, insert.startsWith("db.users.insert([ { \"name\" : \"ann\" , \"_id\" : ObjectId(\""));
      assertEquals("db.users.find({ \"name\" : \"ann\"})", find);
    } finally {
      server.shutdownNow();
    }
  }

  @Test
  public void batchSizeAndRoundtripsKeepTheirPlacesInTheEvent() {
    MongoDBIOQuery query = new MongoDBIOQuery("db.users.find({})", 0, 0, null, 0, "users", null);
    query.batchSize = 20;
    MongoDBIOEvent event = (MongoDBIOEvent) new MongoDBIOConverter().toMongoDBEvent(query, null);
    assertEquals(20, event.batchSize);
    assertEquals(1, event.roundtrips);
  }
}
