package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.AgentTestInjector;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * JDBC queries profiled. The JDBC plug-in (JdbcPlugin, JdbcModule) is joined the way the agent joins it:
 * its core module registers its processors with the boot-time services, and H2's classes are loaded through a
 * class loader that runs those processors on them, as the agent's class transformer does for an application.
 * The collectors are the agent's own. No licence exists here: collection runs behind the licence check.
 */
public class JdbcProfilingTest {

  /**
   * Filled by the boot-time services proxy and read by InstrumentingLoader on every H2 class load;
   * the list is static so the loader sees what joinThePlugin registered.
   */
  private static final List<BytecodeProcessor> processors = new ArrayList<BytecodeProcessor>();
  private static Driver h2;

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    instrumentedH2();
  }

  /** H2's driver, loaded through the JDBC plug-in's processors (once per JVM, as the agent's injector). */
  public static synchronized Driver instrumentedH2() throws Exception {
    // Only the first call builds the driver; later calls return the same instance, so H2 is
    // defined once, by one instrumenting loader, for the whole JVM.
    if (h2 != null) {
      return h2;
    }
    // The tests are skipped, not failed, when H2 is not on the class path.
    Assume.assumeTrue("H2 on the test class path", JdbcProfilingTest.class.getClassLoader().getResource("org/h2/Driver.class") != null);
    // the agent opens java.base to itself at start; a test JVM needs --add-opens java.base/java.lang for the same
    Assume.assumeTrue("java.base opened (surefire argLine)", ClassLoader.class.getDeclaredMethod("defineClass",
        String.class, byte[].class, int.class, int.class, java.security.ProtectionDomain.class).trySetAccessible());
    Injector injector = AgentTestInjector.get();

    // Only addCBPForAllClasses is acted on: its processor is kept in order of registration. Every
    // other call returns null.
    BoottimeServices services = (BoottimeServices) Proxy.newProxyInstance(BoottimeServices.class.getClassLoader(),
        new Class<?>[] {BoottimeServices.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("addCBPForAllClasses")) {
              processors.add((BytecodeProcessor) args[0]);
            }
            return null;
          }
        });
    // Only JdbcModule is initialized, so the list holds the JDBC plug-in's processors and no other
    // module's.
    for (CoreModule module : injector.getInstance(Key.get(new TypeLiteral<java.util.Set<CoreModule>>() {}))) {
      if (module instanceof JdbcModule) {
        module.initialize(services);
      }
    }
    // Exactly three registrations are expected; a change in what JdbcModule registers fails here,
    // before any test runs.
    assertEquals("connection, statement and result set processors", 3, processors.size());

    // Loaded through the instrumenting loader, so org.h2 classes are defined with the processors
    // applied, not taken from the parent loader.
    h2 = (Driver) new InstrumentingLoader(JdbcProfilingTest.class.getClassLoader()).loadClass("org.h2.Driver").newInstance();
    return h2;
  }

  @Test
  public void queryTextTimeAndRowCountReachTheRequest() throws Exception {
    // Each test uses its own in-memory database name, so tables from one test never meet
    // another's.
    Connection connection = h2.connect("jdbc:h2:mem:a4", new Properties());
    RequestContext request = startRequest();
    try {
      connection.createStatement().execute("CREATE TABLE orders (id INT PRIMARY KEY, item VARCHAR(20))");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO orders VALUES (?, ?)");
      for (int i = 1; i <= 3; i++) {
        insert.setInt(1, i);
        insert.setString(2, "item" + i);
        insert.executeUpdate();
      }
      Statement select = connection.createStatement();
      ResultSet rows = select.executeQuery("SELECT id, item FROM orders");
      // Every row is read so the recorded row count can be 3.
      while (rows.next()) {
        // the application reads every row
      }
      rows.close();
    } finally {
      // Stopped in finally so a failing statement or assertion still ends the request.
      CurrentSinks.stop(request);
      connection.close();
    }

    SqlDBIOQuery select = find(request, "SELECT id, item FROM orders");
    assertTrue("time measured", select.duration > 0);
    assertEquals("rows read", 3, select.processingInfo.getNumRows());
    assertEquals("h2", select.driverName);
    SqlDBIOQuery insert = find(request, "INSERT INTO orders VALUES (?, ?)");
    // Parameter keys count from "0" for the first placeholder, so "1" is the item column; string
    // values are recorded in single quotes.
    assertTrue(insert.params.get("1").startsWith("'item"));
  }

  @Test
  public void secondExecuteBatchReportsOnlyItsOwnRows() throws Exception {
    Connection connection = h2.connect("jdbc:h2:mem:a4batch", new Properties());
    RequestContext request = startRequest();
    try {
      connection.createStatement().execute("CREATE TABLE lines (id INT PRIMARY KEY)");
      PreparedStatement insert = connection.prepareStatement("INSERT INTO lines VALUES (?)");
      insert.setInt(1, 1);
      insert.addBatch();
      insert.setInt(1, 2);
      insert.addBatch();
      insert.executeBatch();
      insert.setInt(1, 3);
      insert.addBatch();
      insert.executeBatch();
    } finally {
      CurrentSinks.stop(request);
      connection.close();
    }

    SqlDBIOQuery second = find(request, "INSERT INTO lines VALUES (?)");
    // Only the row added after the first executeBatch is expected: one entry, "0" -> "3", not the
    // two rows of the first batch.
    assertEquals("3", second.params.get("0"));
    assertEquals(1, second.params.size());
  }

  @Test
  public void failingQueryIsRecordedWithItsException() throws Exception {
    Connection connection = h2.connect("jdbc:h2:mem:a4fail", new Properties());
    RequestContext request = startRequest();
    try {
      connection.createStatement().executeQuery("SELECT * FROM no_such_table");
      fail("H2 must refuse an unknown table");
    } catch (SQLException expected) {
      // Looked up inside the catch, while the request is still running.
      SqlDBIOQuery query = find(request, "SELECT * FROM no_such_table");
      assertTrue(query.exception instanceof SQLException);
    } finally {
      CurrentSinks.stop(request);
      connection.close();
    }
  }

  @Test
  public void queryOutsideARequestRunsUnrecorded() throws Exception {
    Connection connection = h2.connect("jdbc:h2:mem:a4outside", new Properties());
    try {
      // With no request started, the instrumented driver must still run the query; true means a
      // result set came back.
      assertTrue(connection.createStatement().execute("SELECT 1"));
    } finally {
      connection.close();
    }
  }

  private static RequestContext startRequest() {
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/orders", null, "127.0.0.1", 40000, "http://127.0.0.1/orders", null, 0, false, null);
      }
    });
    // A null here means no request was started on this thread.
    assertNotNull(request);
    return request;
  }

  /**
   * Returns the first recorded SQL query whose text is exactly sql; otherwise fails, listing every
   * recorded query.
   */
  private static SqlDBIOQuery find(RequestContext request, String sql) {
    for (IOQuery query : request.getElements(IOQuery.class)) {
      if (query instanceof SqlDBIOQuery && sql.equals(query.body)) {
        return (SqlDBIOQuery) query;
      }
    }
    throw new AssertionError("no query '" + sql + "' in " + request.getElements(IOQuery.class));
  }

  /**
   * Loads H2 itself and runs the registered processors over each of its classes before defining it.
   */
  private static class InstrumentingLoader extends ClassLoader {
    InstrumentingLoader(ClassLoader parent) {
      super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Only org.h2 classes are defined here, child-first; all others go to the parent, so classes
      // the processors refer to are shared with the test.
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null && name.startsWith("org.h2.")) {
          byte[] bytes = read(name.replace('.', '/') + ".class");
          for (BytecodeProcessor processor : processors) {
            // Each processor sees the previous one's output; null leaves the bytes as they were.
            // Names go in internal form, with slashes.
            byte[] transformed = processor.process(this, name.replace('.', '/'), bytes);
            if (transformed != null) {
              bytes = transformed;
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

    /**
     * Bytes come from the parent's resources; a missing resource becomes ClassNotFoundException.
     */
    private byte[] read(String resource) throws ClassNotFoundException {
      InputStream in = getParent().getResourceAsStream(resource);
      if (in == null) {
        throw new ClassNotFoundException(resource);
      }
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
      } catch (IOException e) {
        throw new ClassNotFoundException(resource, e);
      }
    }
  }
}
