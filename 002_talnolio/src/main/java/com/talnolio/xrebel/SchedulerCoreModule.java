/*
 * Registers bytecode processors for FutureTask and, when the JVM has it, its inner Sync class at
 * boot time. It then registers processors for the scheduled executor classes by name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.concurrent.FutureTask;

@Singleton
public class SchedulerCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices services) {
    services.addBoottimeCBP(FutureTask.class, new FutureTaskProcessor());
    try {
      // The system class loader is used for the lookup. On a JVM without this inner class the
      // lookup fails silently and only FutureTask is registered at boot time.
      services.addBoottimeCBP(ClassLoader.getSystemClassLoader().loadClass("java.util.concurrent.FutureTask$Sync"), new FutureTaskSyncProcessor());
    } catch (ClassNotFoundException ignored) {}

    // These two are registered by class name through addCBP, not as Class objects through
    // addBoottimeCBP.
    services.addCBP("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask", new ScheduledFutureTaskProcessor());
    services.addCBP("java.util.concurrent.ScheduledThreadPoolExecutor", new ScheduledExecutorProcessor());
  }
}
