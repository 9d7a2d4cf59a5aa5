/*
 * Routes console and logging output into the logbook by registering class patchers at boot and
 * then sending System.out and System.err through wrappers. initialize registers patchers for
 * java.lang.System, Throwable, slf4j Logger implementations, and log4j Category with its
 * subclasses. postInitialize then reassigns the standard streams so the patched System can wrap
 * them. On IBM or OpenJ9 JVMs, System is not patched. Instead, the streams are wrapped directly:
 * first in postInitialize, then in lazyInitialize both at once and after a configured delay.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.FeatureFlags;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.Slf4jLoggerPatcher;
import com.talnolio.xrebel.SystemStreamPatcher;
import com.talnolio.xrebel.ThrowablePatcher;
import com.talnolio.xrebel.Log4j1LoggerProcessor;
import com.talnolio.xrebel.sdk.logbook.PrintStreamWrapper;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;
import com.talnolio.xrebel.JavassistNames;

import java.util.concurrent.TimeUnit;

@Singleton
public class LogbookModule implements LazyInitializable, PostInitializable, OrderedCoreModule {

  private static final Logger log = LoggerFactory.getLogger("XrLogbook");

  private final XRebelExecutorService executorService;
  /**
   * Seconds to wait before the delayed re-wrap in lazyInitialize, taken from the configuration's
   * logbook redefinition delay.
   */
  private final long delaySeconds;

  @Inject
  public LogbookModule(@Named(value = "default") XRebelExecutorService executorService, RebelConfiguration configuration) {
    this.executorService = executorService;
    this.delaySeconds = configuration.logbookRedefinitionDelay;
  }

  @Override
  public void initialize(BoottimeServices services) {
    if (!FeatureFlags.ibmOrOpenJ9) {
      try {
        services.addBoottimeCBP(Class.forName("java.lang.System"), new SystemStreamPatcher());
      } catch (ClassNotFoundException e) {
        log.warn("Failed to patch java.lang.System", e);
      }
    }
    // Reading a throwable's stack trace registers it with the request (exceptions of a request).
    services.addBoottimeCBP(Throwable.class, new ThrowablePatcher());
    // Applies to each implementation of the slf4j Logger interface rather than to one named class.
    services.addCBPForInterfaceImplementations(new Slf4jLoggerPatcher(), JavassistNames.dotJoin("org", "slf4j.Logger"));
    
    Log4j1LoggerProcessor log4jCategoryPatch = new Log4j1LoggerProcessor();
    // The same processor instance serves both the Category class itself and every subclass of it.
    services.addCBP(JavassistNames.dotJoin("org", "apache.log4j.Category"), log4jCategoryPatch);
    services.addCBPForSubclasses(JavassistNames.dotJoin("org", "apache.log4j.Category"), log4jCategoryPatch);
  }
  
  @Override
  public void postInitialize() {
    // On IBM JVMs the System class is not patched, so the streams are wrapped directly
    if (FeatureFlags.ibmOrOpenJ9) {
      log.info("IBM java detected, not patching System class");
      wrapStandardStreams();
    } else {
      // Setting the streams again lets the patched System class wrap them
      try {
        System.setOut(System.out);
        System.setErr(System.err);
      } catch (Exception e) {
        log.warn("Unable to wrap System.out and System.err", e);
      }
    }
  }

  private void wrapStandardStreams() {
    // The instanceof checks stop an already wrapped stream from being wrapped twice, so this
    // method can run any number of times.
    if (!(System.out instanceof PrintStreamWrapper)) {
      log.info("Wrapping System output stream: {}", System.out);
      System.setOut(PrintStreamWrapper.__xr_wrapOut(System.out));
    }

    if (!(System.err instanceof PrintStreamWrapper)) {
      log.info("Wrapping System error stream: {}", System.err);
      System.setErr(PrintStreamWrapper.__xr_wrapErr(System.err));
    }
  }

  @Override
  public void lazyInitialize() {
    if (FeatureFlags.ibmOrOpenJ9) {
      wrapStandardStreams();
      // Running again after delaySeconds wraps any stream that was replaced since the first call,
      // while streams that are still wrapped are left alone.
      executorService.getExecutor().schedule(new Runnable() {
        @Override
        public void run() {
          wrapStandardStreams();
        }
      }, delaySeconds, TimeUnit.SECONDS);
    }
  }

  @Override
  public int getOrder() {
    return 2;
  }
}
