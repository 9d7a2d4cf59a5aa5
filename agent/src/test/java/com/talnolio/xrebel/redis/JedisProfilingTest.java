package com.talnolio.xrebel.redis;

import com.talnolio.xrebel.AgentTestInjector;
import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.ModuleTestSupport.InstrumentingLoader;
import com.talnolio.xrebel.RedisCoreModule;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.DependentModuleStub;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Redis: RedisModule's core module registers its processor for the Jedis connection as the agent starts it; a
 * loader runs it on the real Jedis 3 classes, and the application's Jedis calls to a small Redis endpoint on
 * 127.0.0.1 (it answers SET with OK and GET with the value) reach the request as Redis queries.
 */
public class JedisProfilingTest {

  private static final Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
  private static ClassLoader application;
  private static ServerSocket redis;

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    ClassLoader tests = JedisProfilingTest.class.getClassLoader();
    // An assumption failing in @BeforeClass skips the whole class.
    Assume.assumeTrue("Jedis 3 on the test class path", tests.getResource("redis/clients/jedis/Jedis.class") != null);
    // The modules come from the agent's injector, so the processor under test is the one the agent
    // registers. Only the Redis core module is initialized.
    for (CoreModule module : AgentTestInjector.get().getInstance(Key.get(new TypeLiteral<Set<CoreModule>>() {}))) {
      if (module instanceof RedisCoreModule) {
        module.initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
      }
    }
    URL jedisJar = ModuleTestSupport.jarOf(Class.forName("redis.clients.jedis.Jedis", false, tests));
    // Jedis is loaded again from its own jar by this loader, so its classes go through the
    // recorded processors. That is also why the tests reach Jedis by reflection.
    application = new InstrumentingLoader(tests, new URL[] {jedisJar}, processors, "redis.clients.");
    // Port 0 takes a free port, and the socket is bound to loopback only. The server below accepts
    // a single connection, so only one test may connect to it.
    redis = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread server = new Thread(new Runnable() {
      public void run() {
        try {
          Socket client = redis.accept();
          BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
          OutputStream out = client.getOutputStream();
          for (String line; (line = in.readLine()) != null; ) {
            // a command is an array of bulk strings: *<n>, then $<length> and the bytes of each
            int count = Integer.parseInt(line.substring(1));
            List<String> command = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
              // This skips the $<length> line. The value is taken as one line, so a value with a
              // line break would be misread.
              in.readLine();
              command.add(in.readLine());
            }
            // GET always answers the 4-byte bulk string "book", whatever the key. Every other
            // command answers the simple string OK.
            out.write((command.get(0).equals("GET") ? "$4\r\nbook\r\n" : "+OK\r\n").getBytes("UTF-8"));
            out.flush();
          }
          // The loop ends when the client closes the connection.
          client.close();
        } catch (Exception e) {
          // the server ends with the test class
        }
      }
    });
    // As a daemon, a server still blocked in accept cannot keep the JVM running.
    server.setDaemon(true);
    server.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    if (redis != null) {
      // Closing the socket makes a pending accept throw, which ends the server thread through its
      // catch.
      redis.close();
    }
  }

  /**
   * The parameter types are the runtime classes of the arguments. Only methods declared with
   * exactly those types, such as (String, String), are found.
   */
  private static Object call(Object target, String method, Object... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = args[i].getClass();
    }
    try {
      return target.getClass().getMethod(method, types).invoke(target, args);
    } catch (InvocationTargetException e) {
      // Unwrapping lets the driver's own exception reach the test, as the catch in
      // refusedConnectionIsRecordedWithItsException expects.
      throw (Exception) e.getCause();
    }
  }

  private static Object jedis(int port) throws Exception {
    return application.loadClass("redis.clients.jedis.Jedis").getConstructor(String.class, int.class).newInstance("127.0.0.1", port);
  }

  @Test
  public void commandsReachTheRequest() throws Exception {
    Object jedis = jedis(redis.getLocalPort());
    RequestContext request = startRequest();
    try {
      assertEquals("OK", call(jedis, "set", "item", "book"));
      assertEquals("book", call(jedis, "get", "item"));
    } finally {
      // The request is stopped before its elements are read. Being in finally, it is also stopped
      // when a call fails.
      CurrentSinks.stop(request);
      call(jedis, "close");
    }
    List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
    assertEquals(2, queries.size());
    assertEquals("SET", ((RedisIOQuery) queries.get(0)).message.cmd);
    RedisIOQuery get = (RedisIOQuery) queries.get(1);
    assertEquals("GET", get.message.cmd);
    assertEquals("item", new String(get.message.requestBody[0], "UTF-8"));
    // GET's one returned value counts as one row.
    assertEquals(1, get.numRowsProcessed);
  }

  @Test
  public void refusedConnectionIsRecordedWithItsException() throws Exception {
    // Binding a port and closing it at once gives a port that nothing listens on.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = closed.getLocalPort();
    closed.close();
    Object jedis = jedis(port);
    RequestContext request = startRequest();
    try {
      call(jedis, "get", "item");
      fail("nothing listens on port " + port);
    } catch (RuntimeException expected) {
      // the application sees the driver's connection exception unchanged
    } finally {
      CurrentSinks.stop(request);
    }
    List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
    // The failed GET is still recorded, carrying its exception.
    assertEquals(1, queries.size());
    assertEquals("GET", ((RedisIOQuery) queries.get(0)).message.cmd);
    assertNotNull(queries.get(0).exception);
  }
}
