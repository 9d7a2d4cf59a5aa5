/*
 * At boot, registers a SystemStreamProbe for java.lang.System through addBoottimeCBP. After
 * initialization, it sets System.out and System.err to their own current values. Failures in
 * either step are only logged as warnings, so startup continues without the stream wrapping.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.CoreModulePostInit;

@Singleton
public class LogbookCoreModule implements CoreModule, CoreModulePostInit {

  private static final Logger log = LoggerFactory.getLogger("XrLogbook");

  @Inject
  public LogbookCoreModule() {
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    try {
      // Looked up by name so a ClassNotFoundException can be caught and logged instead of stopping
      // boot.
      Class systemClass = Class.forName("java.lang.System");
      boottimeServices.addBoottimeCBP(systemClass, new SystemStreamProbe());
    } catch (ClassNotFoundException e) {
      log.warn("Failed to patch java.lang.System", e);
    }
  }

  @Override
  public void postInitialize() {
    try {
      // reassign the streams so that the patched System can wrap them
      System.setOut(System.out);
      System.setErr(System.err);
    } catch (Exception e) {
      log.warn("Unable to wrap System.out and System.err", e);
    }
  }
}
