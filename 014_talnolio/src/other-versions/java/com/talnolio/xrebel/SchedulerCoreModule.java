/*
 * Registers bytecode processors for FutureTask, ScheduledThreadPoolExecutor and two of their inner
 * classes with the boot-time services. getOrder gives this module its position among ordered core
 * modules.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Instruments various schedulers from java.util.concurrent and stores data from them.
 */
@Singleton
public class SchedulerCoreModule implements OrderedCoreModule {

	public void initialize(BoottimeServices services) {
		services.registerProcessor(FutureTask.class, new FutureTaskProcessor());
		try {
			// Inner classes are loaded by name from the system class loader. FutureTask$Sync is
			// not present on every JDK, so its absence is ignored.
			services.registerProcessor(ClassLoader.getSystemClassLoader().loadClass("java.util.concurrent.FutureTask$Sync"), new FutureTaskSyncProcessor());
		} catch (ClassNotFoundException e) {
			// Ignore it
		}
		
		services.registerProcessor(ScheduledThreadPoolExecutor.class, new ScheduledExecutorProcessor());
		try {
			// A missing ScheduledFutureTask is logged as an error. The processors registered
			// before it stay registered.
			services.registerProcessor(ClassLoader.getSystemClassLoader().loadClass("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask"), new ScheduledFutureTaskProcessor());
		} catch (ClassNotFoundException e) {
			LoggerFactory.getLogger(SchedulerCoreModule.class.getSimpleName()).error(e.getMessage(), e);
		}
	}
	
	public int getOrder() {
		return 2;
	}

}
