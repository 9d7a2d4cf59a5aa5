/*
 * Hooks ScheduledFutureTask so SchedulerContext learns of each task when it is constructed, and
 * brackets every execution of run with start and stop.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Instruments <code>java.util.concurrent.ScheduledThreadPoolExecutor.ScheduledFutureTask</code> to record the scheduled task.
 * The task delay is recorded in the <code>ScheduledThreadPoolExecutor</code> instrumentation.
 */
public class ScheduledFutureTaskProcessor extends JavassistClassBytecodeProcessor {

	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// Add the import statements
		pool.importPackage("com.talnolio.xrebel.sdk.scheduler");
		pool.importPackage("com.talnolio.xrebel.sdk.collectors");
		
		CtMethod run = clazz.getDeclaredMethod("run");
		// $0 is the task itself. stop is added below with asFinally set to true, so it runs
		// whether run returns or throws.
		run.insertBefore("SchedulerContext.start($0);");
		
		// This is the last statement that is called
		run.insertAfter("SchedulerContext.stop();", true);
		
		// Only constructors with two or more parameters get the hook. It fires only when the
		// second argument is a Callable or Runnable, and then passes the task, that argument and
		// the task's period field.
		for (CtConstructor cc : clazz.getConstructors()) {
			if (cc.getParameterTypes().length >= 2) {
				cc.insertAfter("" +
						"if ($2 instanceof java.util.concurrent.Callable || $2 instanceof java.lang.Runnable) " +
						"{" +
						"  SchedulerContext.newScheduledFutureTask($0, $2, period);" +
						"}"
				);
			}
		}
	}
	
}
