package com.talnolio.xrebel;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.bootstrap.DefaultEventQueue;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.licensing.LicensingPlugin;
import com.talnolio.xrebel.licensing.LicensingServiceImpl;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.reporting.PingReporter;
import com.talnolio.xrebel.reporting.ReportingPlugin;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.backend.Backend;
import stubs.backend.UsageReportHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Usage events and the daily ping, as the agent's injector builds them, against the backend
 * stand-in. With no licence nothing is sent; delivery itself is driven behind that check.
 */
public class UsageReportsTest {

  /**
   * Each test gets a fresh directory as the configuration root, so nothing written under it
   * carries over to the next test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer backend;
  private Injector injector;
  private XRebelExecutorService executor;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port; createInjector reads the chosen port back from
    // the server address.
    backend = Backend.start(0);
    // Cleared before each test, so an earlier test in the same JVM cannot leave licensing marked
    // as initialised for this one.
    licensingInitialized(false);
  }

  @After
  public void stop() throws Exception {
    backend.stop(0);
    // executor is set only once createInjector has run; shutdownNow stops its thread so tasks
    // scheduled by one test cannot run into the next.
    if (executor != null) {
      executor.getExecutor().shutdownNow();
    }
    licensingInitialized(false);
  }

  /** The licensing service keeps "initialized" in a static flag, shared by the injectors of all tests. */
  private static void licensingInitialized(boolean value) throws Exception {
    // The field is private and static and is reached by reflection; renaming it in
    // LicensingServiceImpl makes every test fail here with NoSuchFieldException.
    Field field = LicensingServiceImpl.class.getDeclaredField("initialized");
    field.setAccessible(true);
    ((AtomicBoolean) field.get(null)).set(value);
  }

  private void createInjector(String eventsPath) {
    // Both reporting URLs point at the local server started in start(), so every report lands in
    // UsageReportHandler.
    String base = "http://127.0.0.1:" + backend.getAddress().getPort();
    Properties properties = new Properties();
    properties.setProperty("xrebel.mixpanel.url", base + eventsPath);
    properties.setProperty("xrebel.ping.url", base + UsageReportHandler.PATH + "/ping");
    final RebelConfiguration conf = new RebelConfiguration(properties::getProperty, tmp.getRoot());
    executor = new XRebelExecutorService("default", 1, conf);
    injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(XRebelRuntime.class).toInstance(new XRebelRuntimeInfo());
        bind(com.talnolio.xrebel.sdk.XRebelRuntime.class).toInstance(new ProductRuntime());
        bind(EventSink.class).to(EventSinkImpl.class);
        bind(EventQueue.class).to(DefaultEventQueue.class);
        bind(XRebelExecutorService.class).toInstance(executor);
        // The same single-thread executor is bound unqualified and under both names, so every task
        // the plugins schedule runs on it and is stopped by shutdownNow in stop().
        bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(executor);
        bind(XRebelExecutorService.class).annotatedWith(Names.named("reporting")).toInstance(executor);
        bind(UserSettings.class).toInstance(UserSettingsManager.create(conf).getSettings());
        bind(PreferencesProvider.class).toInstance(new UserRootPreferences());
      }
    }, new LicensingPlugin(), new ReportingPlugin());
  }

  /**
   * A report matches when it begins with "POST " plus the path and contains text anywhere; an
   * empty text matches any POST to that path.
   */
  private static boolean received(String path, String text) {
    for (String report : UsageReportHandler.received()) {
      if (report.startsWith("POST " + path) && report.contains(text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void eventsWaitForALicenceAndAreThenDelivered() throws Exception {
    // The nanoTime suffix gives each run its own path, so reports that earlier tests left in
    // UsageReportHandler.received() cannot satisfy the checks below.
    String path = UsageReportHandler.PATH + "/events-" + System.nanoTime();
    createInjector(path);
    EventSinkImpl sink = injector.getInstance(EventSinkImpl.class);
    LicenseManager licenseManager = injector.getInstance(LicenseManager.class);
    licenseManager.initialize();
    sink.setLicense(licenseManager);

    sink.track(MixpanelEventName.SERVER_START, Collections.<String, Object>singletonMap("lic.serverType", "none"));
    sink.flush();
    // After flush nothing may have arrived, because the event stays queued; the received list is
    // the failure message, to show what did arrive.
    assertTrue(UsageReportHandler.received().toString(), !received(path, "Server start"));

    // behind the licence check: the queued event is delivered
    sink.deliver();
    assertTrue(received(path, "Server start"));
  }

  @Test
  public void refusedBatchHandsImmediateEventsToTheBrowserQueue() throws Exception {
    // No handler answers this path, so delivery gets a 404 and deliver throws IOException.
    createInjector("/no-such-service");
    EventSinkImpl sink = injector.getInstance(EventSinkImpl.class);
    sink.enqueue(new LicenseEvent(MixpanelEventType.TRACK, MixpanelEventName.CONFIGURE_LAUNCH, null, true));
    sink.track(MixpanelEventName.SERVER_START, null);
    try {
      sink.deliver();
      fail("the stand-in answers 404");
    } catch (IOException expected) {
    }
    // Only the event enqueued with the last flag set to true is handed over, and it keeps
    // forceDelivery; the SERVER_START event tracked normally is not, so the size is 1.
    List<MixpanelEventFrontend> handedOver = injector.getInstance(EventQueue.class).drain();
    assertEquals(1, handedOver.size());
    assertEquals(MixpanelEventName.CONFIGURE_LAUNCH, handedOver.get(0).name);
    assertTrue(handedOver.get(0).forceDelivery);
  }

  @Test
  public void noPingWithoutLicence() throws Exception {
    createInjector(UsageReportHandler.PATH + "/events");
    injector.getInstance(PingReporter.class).lazyInitialize();
    // The ping runs on the executor; the wait gives it time to run before the check that nothing
    // was sent.
    Thread.sleep(2500);
    assertTrue(!received(UsageReportHandler.PATH + "/ping", ""));
    // With no ping sent, no ping date is recorded in the preferences either.
    assertNull(injector.getInstance(PreferencesBridge.class).getString("pingDate"));
  }
}
