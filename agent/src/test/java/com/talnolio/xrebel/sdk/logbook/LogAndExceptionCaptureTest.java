package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry;
import com.talnolio.xrebel.logbook.LogbookEntry;
import com.talnolio.xrebel.logbook.LoggingBlacklist;
import com.talnolio.xrebel.reporting.StatisticsCache;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Log statements and exceptions of a request (behind the licence check): what the patched logger
 * hands to the logbook is attached to the request, unless the logging class is on the logging
 * blacklist; an exception registered during the request is attached to it too.
 */
public class LogAndExceptionCaptureTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private RequestContext request;
  private LogbookEventHandler handler;

  /** Stands for a logger whose level methods the agent patched to call the logbook. */
  class PatchedLogger {
    void info(String template, Object... params) {
      handler.notifySlf4j(LogEntryData.LogLevel.INFO, template, params);
    }
  }

  class CheckoutService {
    void pay(PatchedLogger log) {
      log.info("paid {} for order {}", 42, "A-7");
    }
  }

  class NoisyPoller {
    void poll(PatchedLogger log) {
      log.info("nothing new");
    }
  }

  @Before
  public void startRequest() throws Exception {
    File configDir = dir.getRoot();
    FileOutputStream blacklist = new FileOutputStream(new File(configDir, "logging-blacklist.txt"));
    // the list as the agent stored it, with the user's line added
    blacklist.write(("# File version 0\n" + NoisyPoller.class.getName() + "\n").getBytes("UTF-8"));
    blacklist.close();
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return "xrebel.logbook.graph".equals(name) ? "false" : null;
      }
    }, configDir);
    handler = new LogbookEventHandler(conf, new LoggingBlacklist(conf, new SystemClassLoaderAgentResourceLoader()),
        Optional.<StatisticsCache>absent());

    final RequestContext rc = RequestContext.createHttpRequestContext("POST", "/shop/pay", "/shop", "127.0.0.1", 8080,
        "junit", "text/html", 0, false, null);
    request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return rc;
      }
    });
    assertSame(rc, request);
  }

  @After
  public void stopRequest() {
    CurrentSinks.stop(request);
  }

  @Test
  public void logLineAndExceptionAreAttachedToTheRequestButNotABlacklistedLogger() {
    PatchedLogger log = new PatchedLogger();
    new CheckoutService().pay(log);
    new NoisyPoller().poll(log);
    // thrown by the application's library code (exceptions thrown from the agent's own packages are left out)
    NumberFormatException thrown = null;
    try {
      Integer.parseInt("forty-two");
    } catch (NumberFormatException e) {
      thrown = e;
    }
    new ExceptionRegistry(Optional.<ExceptionsReporting>absent()).registerException(thrown);

    List<LogbookEntry> entries = new ArrayList<LogbookEntry>(request.getCollectorOrDefault(LogbookEntry.class).getAll());
    assertEquals(1, entries.size());
    assertEquals("paid {} for order {}", entries.get(0).message);
    assertArrayEquals(new Object[] {"42", "A-7"}, entries.get(0).args);
    assertEquals(LogEntryData.LogLevel.INFO, entries.get(0).level);

    List<ThrowableData> exceptions = new ArrayList<ThrowableData>(request.getCollectorOrDefault(ThrowableData.class).getAll());
    assertEquals(1, exceptions.size());
    assertSame(thrown, exceptions.get(0).e);
  }

  @Test
  public void trailingThrowableOfALogCallIsKeptApartFromItsParameters() {
    IllegalArgumentException failure = new IllegalArgumentException("bad amount");
    new PatchedLogger().info("refund of {} failed", 13, failure);

    LogbookEntry entry = (LogbookEntry) request.getCollectorOrDefault(LogbookEntry.class).getAll().iterator().next();
    assertArrayEquals(new Object[] {"13"}, entry.args);
    assertSame(failure, entry.throwable);
    assertTrue(entry.message.startsWith("refund"));
  }
}
