/*
 * Registers bytecode patches for the JDK's task classes at startup. The FutureTask patch, and the
 * FutureTask$Sync patch when that class loads, go through addBoottimeCBP with a Class object. The
 * two scheduled-executor patches are registered by class name through addCBP.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.concurrent.FutureTask;

@Singleton
public class SchedulerModule implements CoreModule {
    @Override
    public void initialize(BoottimeServices services) {
        services.addBoottimeCBP(FutureTask.class, new FutureTaskPatch());
        
        try {
            // Only this registration depends on the nested class existing. If it is missing, the
            // lookup fails and the remaining patches below still register.
            Class<?> futureTaskSync = ClassLoader.getSystemClassLoader().loadClass("java.util.concurrent.FutureTask$Sync");
            services.addBoottimeCBP(futureTaskSync, new FutureTaskSyncPatch());
        } catch (ClassNotFoundException e) {
            // class absent on this JVM, nothing to patch
        }

        services.addCBP("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask", new ScheduledFutureTaskPatch());
        services.addCBP("java.util.concurrent.ScheduledThreadPoolExecutor", new ScheduledThreadPoolPatch());
    }
}
