package com.talnolio.xrebel.mongodb3.dependent;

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
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStub;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A6, MongoDB driver 3, as the agent joins it: MongoDB3Module registers its class processors and
 * the dependent module stub; the driver classes are loaded through those processors, the dependent
 * module (012) is started in a child loader of the application's loader the way the module loader
 * does it, and application code runs against an in-memory MongoDB server on 127.0.0.1 inside a
 * profiled request. Behind the licence check: the request context is opened directly.
 */
public class MongoDB3InstrumentationTest {

  /** Loads the application's classes (driver, app) itself and runs them through the processors. */
  static class InstrumentingLoader extends ClassLoader {
    private final URLClassLoader sources;
    private final Map<String, List<BytecodeProcessor>> hooks;
    private final String[] ownPrefixes;

    InstrumentingLoader(ClassLoader parent, URL[] urls, Map<String, List<BytecodeProcessor>> hooks, String... ownPrefixes) {
      super(parent);
      this.sources = new URLClassLoader(urls, null);
      this.hooks = hooks;
      this.ownPrefixes = ownPrefixes;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      for (String prefix : ownPrefixes) {
        if (name.startsWith(prefix)) {
          Class<?> c = findLoadedClass(name);
          if (c == null) c = findClass(name);
          return c;
        }
      }
      return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      String resource = name.replace('.', '/') + ".class";
      try (InputStream in = sources.getResourceAsStream(resource)) {
        if (in == null) throw new ClassNotFoundException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] bytes = out.toByteArray();
        List<BytecodeProcessor> processors = hooks.get(name);
        if (processors != null) {
          for (BytecodeProcessor p : processors) {
            byte[] changed = p.process(this, name.replace('.', '/'), bytes);
            if (changed != null) bytes = changed;
          }
        }
        return defineClass(name, bytes, 0, bytes.length);
      } catch (java.io.IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }

    @Override
    public URL getResource(String name) {
      URL url = sources.getResource(name);
      return url != null ? url : super.getResource(name);
    }
  }

  private static URL jarOf(Class<?> c) {
    return c.getProtectionDomain().getCodeSource().getLocation();
  }

  @Test
  public void driverCallsInAProfiledRequestAreRecorded() throws Exception {
    MongoServer server = new MongoServer(new MemoryBackend());
    server.bind("127.0.0.1", 0);
    try {
      final Map<String, List<BytecodeProcessor>> hooks = new HashMap<String, List<BytecodeProcessor>>();
      final List<DependentModuleStub<?>> stubs = new ArrayList<DependentModuleStub<?>>();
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

      MongoDB3Module module = new MongoDB3Module(io, configuration);
      module.initialize(recording(hooks, stubs));
      assertEquals("the dependent module stub is registered", 1, stubs.size());

      URL driverJar = jarOf(com.mongodb.MongoClient.class);
      URL appClasses = jarOf(com.talnolio.xrebel.mongodb3.dependent.app.ShopApp.class);
      URL moduleClasses = jarOf(MongoDBCollectorImpl.class);
      InstrumentingLoader appLoader = new InstrumentingLoader(getClass().getClassLoader(),
          new URL[] {driverJar, appClasses}, hooks, "com.mongodb.", "org.bson.", "com.talnolio.xrebel.mongodb3.dependent.app.");
      // the dependent module is started in a child of the application's loader, as the module loader does
      InstrumentingLoader moduleLoader = new InstrumentingLoader(appLoader, new URL[] {moduleClasses},
          new HashMap<String, List<BytecodeProcessor>>(), "com.talnolio.xrebel.mongodb3.dependent.");
      @SuppressWarnings("unchecked")
      DependentModule<MongoDB3Module> plugin = (DependentModule<MongoDB3Module>)
          moduleLoader.loadClass("com.talnolio.xrebel.mongodb3.dependent.MongoDB3Plugin").newInstance();
      plugin.initialize(module);

      RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
        public RequestContext get() {
          return new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP);
        }
      });
      Object found;
      try {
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
        IOQuery finalQuery = q instanceof IOQueryStub ? ((IOQueryStub) q).getFinalIOQuery() : q;
        bodies.add(((MongoDB3IOQuery) finalQuery).body);
      }
      // driver 3.12 sends both operations as commands (OP_MSG), rendered as shell runCommand calls
      assertEquals("recorded: " + bodies, 2, bodies.size());
      assertTrue(bodies.get(0), bodies.get(0).startsWith("use shop;\ndb.runCommand({\"insert\": \"users\""));
      assertTrue(bodies.get(0), bodies.get(0).contains("\"name\": \"ann\"}]"));
      assertEquals("use shop;\ndb.runCommand({\"find\": \"users\", \"filter\": {\"name\": \"ann\"}, \"limit\": 1, \"singleBatch\": true});",
          bodies.get(1));
    } finally {
      server.shutdownNow();
    }
  }

  private static BoottimeServices recording(final Map<String, List<BytecodeProcessor>> hooks, final List<DependentModuleStub<?>> stubs) {
    return new BoottimeServices() {
      public void addCBP(String className, BytecodeProcessor cbp) {
        List<BytecodeProcessor> list = hooks.get(className);
        if (list == null) hooks.put(className, list = new ArrayList<BytecodeProcessor>());
        list.add(cbp);
      }

      public void addCBP(String[] classNames, BytecodeProcessor cbp) {
        for (String name : classNames) addCBP(name, cbp);
      }

      public void addCBPAndLoadClass(String className, BytecodeProcessor cbp) {
        addCBP(className, cbp);
      }

      public void addCBPForAllClasses(BytecodeProcessor cbp) {
      }

      public void addCBPForInterfaceImplementations(BytecodeProcessor cbp, String... interfaceNames) {
      }

      public void addCBPForSubclasses(String superClassName, BytecodeProcessor cbp) {
      }

      public void addBoottimeCBP(Class<?> scope, BytecodeProcessor cbp) {
      }

      public void addDependentModule(DependentModuleStub<?> stub) {
        stubs.add(stub);
      }

      public Instrumentation getInstrumentation() {
        return null;
      }

      public boolean isRedefining() {
        return false;
      }

      public void addTransformer(ClassFileTransformer transformer) {
      }

      public List<ClassFileTransformer> getTransformers() {
        return new ArrayList<ClassFileTransformer>();
      }

      public boolean isRetransformEnabled() {
        return false;
      }

      @Override
      public java.lang.instrument.ClassFileTransformer getTransformer() {
        return null;
      }
    };
  }
}
