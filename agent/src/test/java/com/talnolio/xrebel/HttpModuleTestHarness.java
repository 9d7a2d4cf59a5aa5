package com.talnolio.xrebel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleLoader;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.http.HttpCommonPlugin;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryListener2;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The harness of the tests of the agent's nested HTTP client modules: a local HTTP server on 127.0.0.1 (/orders
 * answers 202 "[1,2,3]"), the agent's injector with the HTTP plug-ins, the core module initialized with boot-time
 * services that record its processors and hand its module stub to the DependentModuleLoader, and the application's
 * class loader that holds the client library and the application's code and runs the recorded processors on each
 * class it defines. The module's classes are only in the module jar, which DependentModuleLoader activates in a
 * child of the application's loader.
 */
public final class HttpModuleTestHarness {

  /**
   * Filled by the core module's initialize through the recording services and read by
   * ApplicationLoader on each class it defines, so join must run before activate.
   */
  private final Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
  private final String libraryPackage;
  private final String modulePackage;
  private final Class<?> applicationCode;
  private HttpServer server;
  private File storage;
  private DependentModuleLoader modules;
  private ClassLoader application;

  /**
   * @param libraryPackage the client library's package (e.g. "org.apache.http."), loaded by the application's loader
   * @param modulePackage the nested module's package, which the application's loader does not see
   * @param applicationCode the application's code, loaded by the application's loader
   */
  public HttpModuleTestHarness(String libraryPackage, String modulePackage, Class<?> applicationCode) {
    this.libraryPackage = libraryPackage;
    this.modulePackage = modulePackage;
    this.applicationCode = applicationCode;
  }

  /**
   * Starts the server and initializes the core modules of the given type that the plug-in installs.
   */
  public void join(Class<? extends CoreModule> coreModule, Module plugin) throws Exception {
    // Port 0 lets the system pick a free port; port() reads back the one it chose.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/orders", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = "[1,2,3]".getBytes("UTF-8");
        // The length is the body's byte count (7 for "[1,2,3]"), so the response carries a fixed
        // Content-Length instead of chunked encoding.
        exchange.sendResponseHeaders(202, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange completes the response; without it the client keeps waiting on the
        // connection.
        exchange.close();
      }
    });
    server.start();

    // A fresh directory per harness (the nanoTime suffix) keeps module jars of different runs
    // apart; stop deletes it again.
    storage = new File(System.getProperty("java.io.tmpdir"), "xrebel-modules-" + System.nanoTime());
    // No property is set, so every configuration lookup answers null; the storage directory is the
    // only input given.
    final RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return null;
      }
    }, storage);
    Injector injector = XRebelInjector.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(IOCollector.class).to(IOManager.class);
        bind(ModuleLoader.class).to(DependentModuleLoader.class);
        // the agent's runtime provides the temporary storage and the traces plug-in the stacks
        bind(TemporaryStorageProvider.class).toInstance(new TemporaryStorageProvider() {
          public File getFile(String name) {
            return new File(storage, name);
          }

          public File createTempFile(String prefix, String suffix) throws IOException {
            return File.createTempFile(prefix, suffix, storage);
          }
        });
        // Calls get no stack snapshot here; the traces plug-in is not installed.
        bind(StackProvider.class).toInstance(new StackProvider() {
          public StackSnapshot getStackSnapshot() {
            return null;
          }
        });
        // These optional bindings declare the listeners without setting them, so plug-ins that
        // inject them get an absent value.
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener.class);
        OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener2.class);
        OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
      }
    }, Arrays.<Module>asList(new HttpCommonPlugin(), plugin));

    modules = injector.getInstance(DependentModuleLoader.class);
    List<DependentModuleStub<?>> stubs = new ArrayList<DependentModuleStub<?>>();
    // Only core modules of the requested type are initialized; any other module the plug-ins
    // install registers nothing.
    for (CoreModule module : injector.getInstance(Key.get(new TypeLiteral<Set<CoreModule>>() {}))) {
      if (coreModule.isInstance(module)) {
        module.initialize(ModuleTestSupport.recording(processors, stubs));
      }
    }
    // Stubs are handed to the loader only after every initialize has run, so all registered stubs
    // are in place before activate.
    for (DependentModuleStub<?> stub : stubs) {
      modules.addStub(stub);
    }
  }

  /** The processors the core module registered, by class name. */
  public Map<String, List<BytecodeProcessor>> processors() {
    return processors;
  }

  /**
   * Writes the module jar (what the dist jar carries under com/talnolio/xrebel/modules, already extracted to the
   * agent's storage) from the module's classes and lets the module loader initialize the application's loader.
   */
  public void activate(String moduleJar, String... moduleClasses) throws IOException {
    // The jar must exist under the storage before initializeClassLoader, which is where the module
    // loader finds it.
    writeModuleJar(new File(storage, "com/talnolio/xrebel/modules/" + moduleJar), moduleClasses);
    // A new application loader each call, so classes defined by an earlier one are never reused.
    application = new ApplicationLoader(applicationCode.getClassLoader());
    modules.initializeClassLoader(application);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
    }
    delete(storage);
  }

  /**
   * Children go first because File.delete fails on a non-empty directory; a null file is accepted
   * for stop before join.
   */
  private static void delete(File file) {
    File[] children = file == null ? null : file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    if (file != null) {
      file.delete();
    }
  }

  /**
   * Runs the application's code (loaded by the application's class loader).
   */
  public String client(String method, String url) throws Exception {
    try {
      // The class is loaded through the application's loader rather than used directly, so the
      // processed copy runs; the method must be static and take one String.
      return (String) application.loadClass(applicationCode.getName()).getMethod(method, String.class).invoke(null, url);
    } catch (InvocationTargetException e) {
      // Rethrows what the application's method threw instead of the reflective wrapper.
      throw (Exception) e.getCause();
    }
  }

  public static RequestContext startRequest() {
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/shop", null, "127.0.0.1", 40000, "http://127.0.0.1/shop", null, 0, false, null);
      }
    });
    assertNotNull(request);
    return request;
  }

  /**
   * Fails on more than one HTTP call as well as on none; IO queries of other kinds are ignored.
   */
  public static HttpIOQuery onlyCall(RequestContext request) {
    HttpIOQuery found = null;
    for (IOQuery query : request.getElements(IOQuery.class)) {
      if (query instanceof HttpIOQuery) {
        assertEquals("one call recorded", null, found);
        found = (HttpIOQuery) query;
      }
    }
    assertNotNull("no HTTP call recorded in " + request.getElements(IOQuery.class), found);
    return found;
  }

  private void writeModuleJar(File jar, String[] moduleClasses) throws IOException {
    jar.getParentFile().mkdirs();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    for (String name : moduleClasses) {
      // modulePackage must end with a dot: "a.b." with "C" gives "a/b/C.class", read from the test
      // class path where the module's classes are compiled.
      String entry = (modulePackage + name).replace('.', '/') + ".class";
      out.putNextEntry(new JarEntry(entry));
      out.write(ModuleTestSupport.read(applicationCode.getClassLoader(), entry));
      out.closeEntry();
    }
    out.close();
  }

  /**
   * The application's class loader: it holds the client library and the application's code itself and runs the
   * registered processors on each class it defines, as the agent's transformer does. It does not see the
   * module's classes, which only the module jar holds.
   */
  private class ApplicationLoader extends ClassLoader {
    ApplicationLoader(ClassLoader parent) {
      super(parent);
    }

    /**
     * Only the client library and the one application class are defined here; everything else, the
     * agent included, comes from the parent.
     */
    private boolean own(String name) {
      return name.startsWith(libraryPackage) || name.equals(applicationCode.getName());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Module classes are refused even though the parent could load them, so they resolve only
      // through the module jar in the child loader.
      if (name.startsWith(modulePackage)) {
        throw new ClassNotFoundException(name);
      }
      // The per-name lock keeps two threads from defining the same class twice, which would throw
      // LinkageError.
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null && own(name)) {
          byte[] bytes;
          try {
            // The bytes come from the parent's class path and pass through the recorded processors
            // before definition, as at load time under the agent.
            bytes = ModuleTestSupport.read(getParent(), name.replace('.', '/') + ".class");
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
          bytes = ModuleTestSupport.process(this, processors, name, bytes);
          c = defineClass(name, bytes, 0, bytes.length);
        }
        if (c == null) {
          return super.loadClass(name, resolve);
        }
        if (resolve) {
          resolveClass(c);
        }
        return c;
      }
    }

    @Override
    protected URL findResource(String name) {
      // Library resources resolve through the parent; no other name is found here.
      return name.startsWith(libraryPackage.replace('.', '/')) ? getParent().getResource(name) : null;
    }
  }
}
