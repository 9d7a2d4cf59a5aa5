package com.talnolio.xrebel.io.httpclient3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.TemporaryStorageProvider;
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
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.http.HttpCommonPlugin;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CorePlugin;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryListener2;
import com.talnolio.xrebel.testapp.HttpClient3Code;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A5 for commons-httpclient 3.1 (this module is the nested jar xr-io-http-dependent-httpclient3.jar). The agent's
 * plug-in (HttpClient3CorePlugin) is joined as the agent joins it: HttpClient3CoreModule registers its processors
 * for the commons-httpclient classes and its module stub with the module loader; the application's class loader
 * below runs those processors on commons-httpclient's classes, and DependentModuleLoader activates this module's
 * jar in a child of that loader, where HttpClient3Plugin receives the calls. No licence is made.
 */
public class HttpClient3ProfilingTest {

  private static final Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
  private static HttpServer server;
  private static ClassLoader application;
  private static File storage;

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    // the agent opens java.base to itself at start; a test JVM needs --add-opens java.base/java.lang for the same
    Assume.assumeTrue("java.base opened (surefire argLine)", ClassLoader.class.getDeclaredMethod("defineClass",
        String.class, byte[].class, int.class, int.class, java.security.ProtectionDomain.class).trySetAccessible());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/orders", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = "[1,2,3]".getBytes("UTF-8");
        exchange.sendResponseHeaders(202, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();

    storage = new File(System.getProperty("java.io.tmpdir"), "xrebel-modules-" + System.nanoTime());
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
        bind(StackProvider.class).toInstance(new StackProvider() {
          public StackSnapshot getStackSnapshot() {
            return null;
          }
        });
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener.class);
        OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener2.class);
        OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
      }
    }, java.util.Arrays.<Module>asList(new HttpCommonPlugin(), new HttpClient3CorePlugin()));

    final DependentModuleLoader modules = injector.getInstance(DependentModuleLoader.class);
    BoottimeServices services = (BoottimeServices) Proxy.newProxyInstance(BoottimeServices.class.getClassLoader(),
        new Class<?>[] {BoottimeServices.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("addCBP")) {
              for (String name : args[0] instanceof String ? new String[] {(String) args[0]} : (String[]) args[0]) {
                List<BytecodeProcessor> forClass = processors.get(name);
                if (forClass == null) {
                  processors.put(name, forClass = new ArrayList<BytecodeProcessor>());
                }
                forClass.add((BytecodeProcessor) args[1]);
              }
            } else if (method.getName().equals("addDependentModule")) {
              modules.addStub((DependentModuleStub<?>) args[0]);
            }
            return null;
          }
        });
    for (CoreModule module : injector.getInstance(Key.get(new TypeLiteral<java.util.Set<CoreModule>>() {}))) {
      if (module instanceof HttpClient3CoreModule) {
        module.initialize(services);
      }
    }
    assertTrue(processors.containsKey("org.apache.commons.httpclient.HttpMethodDirector"));

    // what the dist jar carries under com/talnolio/xrebel/modules, already extracted to the agent's storage
    writeModuleJar(new File(storage, "com/talnolio/xrebel/modules/xr-io-http-dependent-httpclient3.jar"));
    application = new ApplicationLoader(HttpClient3ProfilingTest.class.getClassLoader());
    modules.initializeClassLoader(application);
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop(0);
    }
    delete(storage);
  }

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

  @Test
  public void callRecordsUrlStatusAndTime() throws Exception {
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders?page=2";
    RequestContext request = startRequest();
    try {
      assertEquals("202 [1,2,3]", client("get", url));
    } finally {
      CurrentSinks.stop(request);
    }
    HttpIOQuery call = onlyCall(request);
    assertEquals(url, call.httpQueryInfo.url);
    assertEquals(Integer.valueOf(202), call.httpQueryInfo.responseCode);
    assertTrue("time measured", call.duration > 0);
  }

  @Test
  public void refusedConnectionRecordsTheFailure() throws Exception {
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = closed.getLocalPort();
    closed.close();
    RequestContext request = startRequest();
    try {
      client("get", "http://127.0.0.1:" + port + "/orders");
      fail("nothing listens on port " + port);
    } catch (IOException expected) {
      // the application sees the refusal unchanged
    } finally {
      CurrentSinks.stop(request);
    }
    HttpIOQuery call = onlyCall(request);
    assertNotNull(call.exception);
    assertEquals("Connection error", call.httpQueryInfo.responseMessage);
  }

  /**
   * Runs the application's code (HttpClient3Code, loaded by the application's class loader).
   */
  private static String client(String method, String url) throws Exception {
    try {
      return (String) application.loadClass(HttpClient3Code.class.getName()).getMethod(method, String.class).invoke(null, url);
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  private static RequestContext startRequest() {
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/shop", null, "127.0.0.1", 40000, "http://127.0.0.1/shop", null, 0, false, null);
      }
    });
    assertNotNull(request);
    return request;
  }

  private static HttpIOQuery onlyCall(RequestContext request) {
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

  private static void writeModuleJar(File jar) throws IOException {
    jar.getParentFile().mkdirs();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    for (String name : new String[] {"HttpClient3Plugin", "HttpClient3Request"}) {
      String entry = "com/talnolio/xrebel/io/httpclient3/" + name + ".class";
      out.putNextEntry(new JarEntry(entry));
      out.write(read(HttpClient3ProfilingTest.class.getClassLoader(), entry));
      out.closeEntry();
    }
    out.close();
  }

  private static byte[] read(ClassLoader loader, String resource) throws IOException {
    InputStream in = loader.getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("no " + resource);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /**
   * The application's class loader: it holds commons-httpclient and the application's code itself and runs the
   * registered processors on each class it defines, as the agent's transformer does. It does not see this
   * module's classes, which only the module jar holds.
   */
  private static class ApplicationLoader extends ClassLoader {
    ApplicationLoader(ClassLoader parent) {
      super(parent);
    }

    private static boolean own(String name) {
      return name.startsWith("org.apache.commons.httpclient.") || name.equals(HttpClient3Code.class.getName());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (name.startsWith("com.talnolio.xrebel.io.httpclient3.")) {
        throw new ClassNotFoundException(name);
      }
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null && own(name)) {
          byte[] bytes;
          try {
            bytes = read(getParent(), name.replace('.', '/') + ".class");
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
          List<BytecodeProcessor> forClass = processors.get(name);
          if (forClass != null) {
            for (BytecodeProcessor processor : forClass) {
              byte[] transformed = processor.process(this, name.replace('.', '/'), bytes);
              if (transformed != null) {
                bytes = transformed;
              }
            }
          }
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
      return name.startsWith("org/apache/commons/httpclient/") ? getParent().getResource(name) : null;
    }
  }
}
