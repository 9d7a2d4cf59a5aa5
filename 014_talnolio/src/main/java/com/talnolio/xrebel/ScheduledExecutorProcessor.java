/*
 * Rewrites scheduleAtFixedRate and scheduleWithFixedDelay so each ScheduledFutureTask they create
 * is reported to SchedulerContext with its initial delay in nanoseconds. On entry, the delay and
 * unit arguments are saved into added locals. They are read back right after the task constructor
 * call.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import java.util.Arrays;
import java.util.List;

/**
 * Instruments <code>java.util.concurrent.ScheduledThreadPoolExecutor</code> to add information about
 * the work scheduled in the <code>ScheduledFutureTask</code>. 
 */
public class ScheduledExecutorProcessor extends JavassistClassBytecodeProcessor {

	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
		// Add the import statements
		pool.importPackage("com.talnolio.xrebel.sdk.scheduler");
		
		final List<String> methods = Arrays.asList(
				"scheduleAtFixedRate",
				"scheduleWithFixedDelay");
		
		for (String methodName : methods) {
			// Lookup is by name alone. If either method is missing, NotFoundException propagates
			// out of process.
			CtMethod method = clazz.getDeclaredMethod(methodName);
			instrumentDelay(pool, method);
		}
	}

	private void instrumentDelay(ClassPool pool, CtMethod method) throws CannotCompileException, NotFoundException {
		method.addLocalVariable("__xr__tempDelay", pool.get(Long.TYPE.getName()));
		method.addLocalVariable("__xr__timeunit", pool.get("java.util.concurrent.TimeUnit"));
		
		// In the (Runnable, long, long, TimeUnit) signature, $2 is the initial delay and $4 is the
		// unit. Copying them first keeps them reachable inside the replaced new-expression.
		method.insertBefore("" + 
				"{ " +
				"  __xr__tempDelay = $2;" +
				"  __xr__timeunit = $4;" +
				"}");
		
		method.instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				if (e.getClassName().equals("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask")) {
					// $proceed($$) still builds the task and $_ holds it. For example, a delay of
					// 5 with TimeUnit.SECONDS records 5000000000 ns.
					e.replace("" + 
							"{ " +
							"  $_ = $proceed($$);" +
							"  SchedulerContext.setScheduledFutureTaskInitialDelay($_, __xr__timeunit.toNanos(__xr__tempDelay));" +
							"}"
					);
				}
			}
		});
	}

}
