package org.zeroturnaround.jrebel.client.feature.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * The rebel.xml config event, sent to a local report receiver: its counts, and the weekly STATUS
 * event that is sent at most once per week and only marked as sent once delivered.
 */
public class SharedRebelXmlGenerationMetricsTest {

  private static final String LAST_SENT = "ide.rebel-xml-config.last-send-time";

  private static HttpServer receiver;
  /**
   * Filled on the receiver's thread and polled by the tests.
   */
  private static final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
  /**
   * volatile because tests set it and the receiver's thread reads it.
   */
  private static volatile int answer = 200;

  /**
   * 3 Maven and 2 Gradle available, which the message reports as the -available counts.
   */
  private final SharedRebelXmlGenerationMetrics.BuildToolCountProvider available =
      () -> new SharedRebelXmlGenerationMetrics.BuildToolCount(3, 2);

  @BeforeClass
  public static void startReceiver() throws Exception {
    // Port 0 lets the system pick a free port; the metrics URL below is built from it.
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/report", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = exchange.getRequestBody()) {
        for (int b; (b = in.read()) >= 0; ) body.write(b);
      }
      received.add(new JSONObject(body.toString("UTF-8")));
      // Length -1 sends no body; the status code alone tells the sender whether delivery worked.
      exchange.sendResponseHeaders(answer, -1);
      exchange.close();
    });
    receiver.start();
    // Points events at the local receiver and preferences at a fresh temporary directory.
    System.setProperty("rebel.ide.metrics_url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/report");
    System.setProperty("rebel.metadata.path", Files.createTempDirectory("prefs").toString());

    // Four enabled modules: two IDE-generated, one of them converted by hand, one Maven and one
    // Gradle; the disabled one is left out of the counts.
    new TestIde(Arrays.asList(
        module("ide", true, null, false),
        module("maven", false, BuildTool.MAVEN, false),
        module("gradle", false, BuildTool.GRADLE, false),
        module("ide-by-hand", true, null, true),
        new TestModule("disabled", false)));
  }

  @AfterClass
  public static void stopReceiver() {
    receiver.stop(0);
    System.clearProperty("rebel.ide.metrics_url");
    System.clearProperty("rebel.metadata.path");
  }

  @Before
  public void clear() {
    received.clear();
    answer = 200;
    // Each test starts with the weekly status never sent.
    PreferencesWrapper.getInstance().getPrefs().remove(LAST_SENT);
  }

  @Test
  public void convertMessageCountsTheModules() throws Exception {
    new SharedRebelXmlGenerationMetrics().sendConvertMessage(RebelXmlAction.BULK_CONVERT_EXTERNAL, 2, available);

    JSONObject message = received.poll(10, TimeUnit.SECONDS);
    assertNotNull(message);
    assertEquals("IdeRebelXmlConfig", message.getString("event"));
    JSONObject p = message.getJSONObject("properties");
    assertEquals("bulk-convert-external", p.getString("ide.rebel-xml.action"));
    assertEquals(2, p.getInt("ide.rebel-xml.changed-modules"));
    // 4, not 5: the disabled module is not counted.
    assertEquals(4, p.getInt("projects-total"));
    assertEquals(2, p.getInt("ide.rebel-xml.projects-ide"));
    assertEquals(2, p.getInt("ide.rebel-xml.projects-external"));
    assertEquals(1, p.getInt("ide.rebel-xml.projects-maven"));
    assertEquals(1, p.getInt("ide.rebel-xml.projects-gradle"));
    assertEquals(1, p.getInt("projects-no-autoconvert"));
    assertEquals(3, p.getInt("ide.rebel-xml.projects-maven-available"));
    assertEquals(2, p.getInt("ide.rebel-xml.projects-gradle-available"));
  }

  @Test
  public void statusIsSentOncePerWeek() throws Exception {
    trySendStatus();
    JSONObject status = received.poll(10, TimeUnit.SECONDS);
    assertEquals("status", status.getJSONObject("properties").getString("ide.rebel-xml.action"));
    // Waits for the scheduler so the sent time is stored before it is read.
    waitForSchedulerIdle();
    long sentAt = PreferencesWrapper.getInstance().getPrefs().getLong(LAST_SENT, -1);
    assertTrue(sentAt > 0);

    trySendStatus();
    waitForSchedulerIdle();
    // A second try within the same week sends nothing.
    assertNull(received.poll());

    // sent last week: due again
    PreferencesWrapper.getInstance().getPrefs().putLong(LAST_SENT, sentAt - TimeUnit.DAYS.toMillis(7));
    trySendStatus();
    assertNotNull(received.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void aStatusThatWasNotDeliveredIsNotMarkedSent() throws Exception {
    // A 500 answer counts as not delivered.
    answer = 500;
    trySendStatus();
    assertNotNull(received.poll(10, TimeUnit.SECONDS));
    waitForSchedulerIdle();
    // -1 is the default, so the key was never written.
    assertEquals(-1, PreferencesWrapper.getInstance().getPrefs().getLong(LAST_SENT, -1));
  }

  /** The daily task that scheduleStatusMessage runs. */
  private void trySendStatus() throws Exception {
    // Reached by reflection because trySendStatus is not public.
    Method m = SharedRebelXmlGenerationMetrics.class.getDeclaredMethod("trySendStatus",
        SharedRebelXmlGenerationMetrics.BuildToolCountProvider.class);
    m.setAccessible(true);
    m.invoke(new SharedRebelXmlGenerationMetrics(), available);
  }

  private static void waitForSchedulerIdle() throws Exception {
    // Waits up to 10 seconds for an empty task on the shared executor; a timeout fails the test.
    SharedScheduler.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
  }

  private static TestModule module(String name, boolean ideGeneration, BuildTool tool, boolean convertedByHand) {
    TestModule m = new TestModule(name, true);
    m.setRebelXmlGenerationType(ideGeneration);
    if (tool != null) {
      // A saved rebel.xml with a build tool makes the module count as external for that tool.
      m.setSavedRebelXml("<application/>", tool);
    }
    m.setExternalGenerationNoAutoconvert(convertedByHand);
    return m;
  }

  /**
   * In-memory storage, so module settings never touch disk.
   */
  private static class MapStorage extends IdeStorage {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String getString(String key) {
      return values.get(key);
    }

    @Override
    public void setString(String key, String value) {
      values.put(key, value);
    }
  }

  private static class TestIde extends IdeInstance {
    private final List<IdeModule> modules;

    TestIde(List<IdeModule> modules) {
      super(new MapStorage());
      // Copied, so later changes to the passed list do not reach the IDE.
      this.modules = new ArrayList<>(modules);
    }

    @Override
    public List<IdeModule> getModules() {
      return modules;
    }
  }

  private static class TestModule extends IdeModule {
    private final IdeStorage storage = new MapStorage();
    private final String name;
    private boolean enabled;

    TestModule(String name, boolean enabled) {
      this.name = name;
      this.enabled = enabled;
    }

    @Override
    public IdeStorage storage() {
      return storage;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean isJRebelEnabled() {
      return enabled;
    }

    @Override
    public void setJRebelEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
      return false;
    }
  }
}
