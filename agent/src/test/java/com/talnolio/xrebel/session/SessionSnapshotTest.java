package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.PathInfo;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.SessionHandler;
import com.talnolio.xrebel.UserRootPreferences;
import com.talnolio.xrebel.WebResponse;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.bundled.com.google.inject.util.Modules;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import com.talnolio.xrebel.reqint.ContainerStubs;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.AgentResourceLoader;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import static org.junit.Assert.assertTrue;

/**
 * The session route of the UI API over SessionModule's bindings, for a request whose HTTP session
 * holds a shopping cart (its items point back at it) and a counter. Every object is given 16 bytes.
 */
public class SessionSnapshotTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A container request: the route finds the session through getSession(false). */
  public interface AppRequest extends XrHttpServletRequest {
    XrHttpSession getSession(boolean create);
  }

  /**
   * The handler writes its answer through getOutputStream, which the proxy answers with the
   * in-memory body.
   */
  public interface AppResponse extends XrHttpServletResponse {
    OutputStream getOutputStream();
  }

  /**
   * Each Item points back at its Cart, so the session graph has a cycle the size walk must not
   * follow twice.
   */
  static final class Cart {
    final String owner;
    final List<Item> items = new ArrayList<Item>();

    Cart(String owner) {
      this.owner = owner;
    }
  }

  static final class Item {
    final String name;
    final int quantity;
    final Cart cart;

    Item(String name, int quantity, Cart cart) {
      this.name = name;
      this.quantity = quantity;
      this.cart = cart;
    }
  }

  /**
   * Filled by handler() and read by the session proxy on every call.
   */
  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private boolean metricsExisted;

  /**
   * Settings come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
   */
  private SessionHandler handler(String blacklist, String... settings) throws Exception {
    // Records whether the metrics node was already there, so dropMetrics removes only a node this
    // test created.
    metricsExisted = Preferences.userRoot().nodeExists("/com/talnolio/xrebel/metrics");
    Properties props = new Properties();
    props.setProperty("xrebel.session.snapshot_path", tmp.getRoot().getPath());
    for (int i = 0; i < settings.length; i += 2) {
      props.setProperty(settings[i], settings[i + 1]);
    }
    // TemporaryFolder.newFolder throws if the folder exists, so handler() can be called only once
    // per test.
    File metadata = tmp.newFolder("metadata");
    if (blacklist != null) {
      FileOutputStream out = new FileOutputStream(new File(metadata, "session-blacklist.txt"));
      out.write(blacklist.getBytes(StandardCharsets.UTF_8));
      out.close();
    }
    final RebelConfiguration conf = new RebelConfiguration(props::getProperty, metadata);
    final UnsafeMemManager memory = new UnsafeMemManager(conf, () -> -1L);
    Cart cart = new Cart("alice");
    cart.items.add(new Item("apple", 2, cart));
    cart.items.add(new Item("pear", 1, cart));
    attributes.put("cart", cart);
    attributes.put("visits", 3);
    // The override prices every object at 16 bytes in place of SessionModule's sizer, which makes
    // the totals countable.
    return Guice.createInjector(Modules.override(new SessionModule()).with(new AbstractModule() {
      @Override
      protected void configure() {
        bind(ObjectSizer.class).toInstance(o -> 16L);
      }
    }), new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(MemManager.class).toInstance(memory);
        bind(AgentResourceLoader.class).toInstance(new SystemClassLoaderAgentResourceLoader());
        bind(PreferencesProvider.class).toInstance(new UserRootPreferences());
        // Declared without a binding, so the SessionManager stays absent.
        OptionalBinder.newOptionalBinder(binder(), SessionManager.class);
      }
    }).getInstance(SessionHandler.class);
  }

  /**
   * Runs after each test, including failed ones, so created metrics do not outlive the test.
   */
  @After
  public void dropMetrics() throws Exception {
    // the snapshot records its size among the agent's metrics in the user preferences
    if (!metricsExisted && Preferences.userRoot().nodeExists("/com/talnolio/xrebel/metrics")) {
      Preferences.userRoot().node("/com/talnolio/xrebel/metrics").removeNode();
    }
  }

  private byte[] call(SessionHandler handler, String... parameters) throws Exception {
    final Map<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < parameters.length; i += 2) {
      params.put(parameters[i], parameters[i + 1]);
    }
    // Any other session method answers null, which a Proxy turns into a NullPointerException for a
    // primitive return type.
    final XrHttpSession session = (XrHttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {XrHttpSession.class}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "getId": return "S1";
          case "getAttribute": return attributes.get(args[0]);
          case "getAttributeNames": return Collections.enumeration(attributes.keySet());
          default: return null;
        }
      });
    // Both getSession variants get the same session; getParameter reads the pairs given to call.
    AppRequest request = (AppRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppRequest.class},
      (proxy, method, args) -> method.getName().equals("getSession") ? session
        : method.getName().equals("getParameter") ? params.get(args[0]) : null);
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    AppResponse response = (AppResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppResponse.class},
      (proxy, method, args) -> method.getName().equals("getOutputStream") ? body : null);
    XrServletContext context = ContainerStubs.stub(XrServletContext.class, new HashMap<String, Object>());
    WebResponse answer = handler.handle(context, request, new PathInfo("session"));
    answer.writeToServlet(response);
    return body.toByteArray();
  }

  @Test
  public void snapshotMeasuresTheSessionAndComesBackFromItsDownload() throws Exception {
    SessionHandler handler = handler(null);
    String taken = new String(call(handler, "command", "start"), StandardCharsets.UTF_8);
    // the cart, its list and array, two items and three strings with their arrays: 11 objects; the counter: 1
    assertTrue(taken, taken.contains("\"totalSize\":192"));
    // 176 = 11 × 16 for the cart's objects; with the counter, 12 × 16 = 192 in total.
    assertTrue(taken, taken.contains("\"size\":176,\"diff\":0,\"isDirect\":false"));

    byte[] zip = call(handler, "command", "download");
    FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "saved.zip"));
    out.write(zip);
    out.close();
    String loaded = new String(call(handler, "command", "loadStored", "path", "saved.zip"), StandardCharsets.UTF_8);
    // loadStored finds "saved.zip" under the snapshot path, the temporary root where the download
    // was saved.
    assertTrue(loaded, loaded.contains("\"totalSize\":192"));
    String listed = new String(call(handler, "command", "take-snapshot"), StandardCharsets.UTF_8);
    assertTrue(listed, listed.contains("\"storedSnapshots\":[\"saved.zip\"]"));
  }

  @Test
  public void blacklistedObjectIsCountedButNotEntered() throws Exception {
    // The leading "*" matches the Cart's binary name ending in SessionSnapshotTest$Cart.
    SessionHandler handler = handler("# File version 0\n*SessionSnapshotTest$Cart\n");
    String taken = new String(call(handler, "command", "take-snapshot"), StandardCharsets.UTF_8);
    // 32 = 2 × 16: the Cart is counted but its contents are not entered, plus the counter.
    assertTrue(taken, taken.contains("\"totalSize\":32"));
  }

  @Test
  public void sessionOverTheLimitIsNotKept() throws Exception {
    // With a 0 MB limit every session crosses it, and the answer says so again on reload.
    SessionHandler handler = handler(null, "xrebel.session.snapshot_limit_mb", "0");
    String answer = new String(call(handler, "command", "take-snapshot"), StandardCharsets.UTF_8);
    assertTrue(answer, answer.contains("SNAPSHOT_THRESHOLD_CROSSED"));
    String browsing = new String(call(handler, "command", "reload"), StandardCharsets.UTF_8);
    assertTrue(browsing, browsing.contains("SNAPSHOT_THRESHOLD_CROSSED"));
  }

  @Test
  public void snapshotOverTheOffHeapLimitAnswersOutOfMemory() throws Exception {
    // With a 0 MB off-heap hard limit, starting a snapshot answers SNAPSHOT_OUT_OF_MEMORY.
    SessionHandler handler = handler(null, "xrebel.offheap.hard_limit_mb", "0");
    String answer = new String(call(handler, "command", "start"), StandardCharsets.UTF_8);
    assertTrue(answer, answer.contains("SNAPSHOT_OUT_OF_MEMORY"));
  }
}
