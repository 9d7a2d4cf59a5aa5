package com.talnolio.xrebel.cassandra;

import com.talnolio.xrebel.AgentTestInjector;
import com.talnolio.xrebel.CassandraCoreModule;
import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.ModuleTestSupport.InstrumentingLoader;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.cassandra.sdk.CassandraCollector;
import com.talnolio.xrebel.cassandra.sdk.XrTimedRequest;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.CassandraIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Cassandra (driver 3.x), followed through the code, as no Cassandra server is served here: CassandraPlugin's
 * core module registers its processors as the agent starts it, a loader runs them on the real driver's classes,
 * and statements the application builds from those classes are handed to CassandraCollector in a request, as the
 * instrumented result set future (with the request handler's time) and the paging result set hand them.
 */
public class CassandraProfilingTest {

  /**
   * Keyed by dotted class name and filled once by joinThePlugin; every test reads the same map, so
   * a test must not add to it or change it.
   */
  private static final Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
  private static ClassLoader application;

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    ClassLoader tests = CassandraProfilingTest.class.getClassLoader();
    // Without driver 3 the whole class is skipped rather than failed.
    Assume.assumeTrue("Cassandra driver 3 on the test class path", tests.getResource("com/datastax/driver/core/SimpleStatement.class") != null);
    // Only CassandraCoreModule is initialized, so the map holds its hooks alone; the count of 9
    // below depends on that.
    for (CoreModule module : AgentTestInjector.get().getInstance(Key.get(new TypeLiteral<Set<CoreModule>>() {}))) {
      if (module instanceof CassandraCoreModule) {
        module.initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
      }
    }
    // The class is loaded with initialize=false, only so that the jar holding it can be found.
    URL driverJar = ModuleTestSupport.jarOf(Class.forName("com.datastax.driver.core.SimpleStatement", false, tests));
    // Driver classes under "com.datastax.driver." come from this loader with the recorded
    // processors applied. They are not the test loader's classes, so the tests reach them by
    // reflection.
    application = new InstrumentingLoader(tests, new URL[] {driverJar}, processors, "com.datastax.driver.");
  }

  @Test
  public void everyProcessorTransformsItsDriverClass() throws Exception {
    assertEquals(9, processors.size());
    for (Map.Entry<String, List<BytecodeProcessor>> hook : processors.entrySet()) {
      // Hooks are recorded with dotted names, but read and process take the slash form.
      String name = hook.getKey().replace('.', '/');
      byte[] bytes = ModuleTestSupport.read(application, name + ".class");
      for (BytecodeProcessor processor : hook.getValue()) {
        // Each processor runs on the class bytes as this loader serves them; a null result fails
        // the test.
        assertNotNull(processor + " on " + name, processor.process(application, name, bytes));
      }
    }
    // The instrumented RequestHandler must implement XrTimedRequest; the class has to come from
    // the instrumenting loader, as the test loader's copy is unchanged.
    assertTrue(XrTimedRequest.class.isAssignableFrom(application.loadClass("com.datastax.driver.core.RequestHandler")));
  }

  @Test
  public void statementsReachTheRequestWithTheirParameters() throws Exception {
    // Built by reflection from the instrumenting loader, so the collector receives instances of
    // the instrumented classes.
    Object select = application.loadClass("com.datastax.driver.core.SimpleStatement").getConstructor(String.class, Object[].class)
        .newInstance("SELECT * FROM orders WHERE id = ? AND item = ?", new Object[] {7, "book"});
    Object insert = application.loadClass("com.datastax.driver.core.querybuilder.QueryBuilder").getMethod("insertInto", String.class)
        .invoke(null, "orders");
    insert = insert.getClass().getMethod("value", String.class, Object.class).invoke(insert, "item", "pen");
    Object batch = application.loadClass("com.datastax.driver.core.BatchStatement").newInstance();
    // BatchStatement.add takes a Statement, so the parameter type is loaded from the same loader.
    batch.getClass().getMethod("add", application.loadClass("com.datastax.driver.core.Statement")).invoke(batch, insert);

    CassandraCollector collector = XRebelInjector.getInstance(CassandraCollector.class);
    TimeMeasurement time = new TimeMeasurement(System.currentTimeMillis(), System.nanoTime(), 1000);
    RequestContext request = startRequest();
    try {
      // The 2 passed here comes back at 141 as numRowsProcessed; the batch is registered with 0.
      collector.registerQuery(select, time, 2, null);
      collector.registerQuery(batch, time, 0, null);
    } finally {
      CurrentSinks.stop(request);
    }
    // The queries are taken in registration order: the select first, then the batch.
    List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
    assertEquals(2, queries.size());
    CassandraIOQuery first = (CassandraIOQuery) queries.get(0);
    assertEquals("SELECT * FROM orders WHERE id = ? AND item = ?", first.statement.query);
    // Parameters are kept as literals: the number 7 becomes "7" and the string "book" becomes
    // "'book'", quoted.
    assertArrayEquals(new String[] {"7", "'book'"}, first.statement.parameters);
    assertEquals(2, first.numRowsProcessed);
    CassandraIOQuery.Statement built = ((CassandraIOQuery) queries.get(1)).batch.statements.get(0);
    // The builder's value appears as a placeholder in the query text, and "pen" is reported as its
    // parameter.
    assertEquals("INSERT INTO orders (item) VALUES (?);", built.query);
    assertEquals(Arrays.asList("'pen'"), Arrays.asList(built.parameters));
  }
}
