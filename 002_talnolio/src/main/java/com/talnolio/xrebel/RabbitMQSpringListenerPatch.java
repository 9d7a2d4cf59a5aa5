/*
 * Instruments Spring AMQP listener classes by wrapping their declared onMessage methods. Calls
 * whose first argument implements XrSpringRabbitMessage run inside a RabbitMQContext request
 * context, and other calls go straight to the original body. The patched-once check runs first.
 * The class reported to start is that of getDelegate() when the class declares that method.
 * Nothing is wrapped unless Spring AMQP's Message class resolves in the pool.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class RabbitMQSpringListenerPatch extends JavassistClassBytecodeProcessor {

	private static final Logger LOG = LoggerFactory.getLogger("RabbitMQ");
	
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		try {
			// This check runs before every other step, including the onMessage lookup and the
			// classpath probe.
			if (PatchOnceHelper.getAndSetAlreadyPatched(pool, cc)) {
				LOG.debug("Class {} is already patched.", cc.getName());
				return;
			}
			
			CtMethod[] methods = cc.getDeclaredMethods("onMessage");
			
			LOG.trace("Found Consumer {}", cc.getName());
			
			// Source text that is spliced into the injected body to name the class passed to
			// RabbitMQContext.start. It defaults to the listener's own runtime class.
			String $0_getClass = "$0.getClass()";
			try {
			  // If the class declares getDelegate(), the delegate's runtime class is reported
			  // instead of the listener's.
			  cc.getDeclaredMethod("getDelegate");
			  $0_getClass = "getDelegate().getClass()";
      } catch (NotFoundException ignore) {}
      
			try {
        // This only probes whether the Message class resolves. If it doesn't, the method logs and
        // returns without wrapping anything.
        pool.get("org.springframework.amqp.core.Message");
      } catch (NotFoundException e) {
				LOG.info("Spring message listener for AMQP not on classpath, skipping insturmenteation for {}", cc);
				return;
      }
			
			for (CtMethod m : methods) {
				// Only void, non-native methods are instrumented
  			if (!(CtClass.voidType == m.getReturnType() && !Modifier.isNative(m.getModifiers()))) {
  				// This returns from process itself, so no later entry in the methods array is
  				// examined.
  				return;
  			}
  
  			// The copy is made before setBody, because both branches of the new body call it by
  			// name.
  			CtMethod m2 = JavassistNames.copyMethod(m);
  			
  			// import classes referenced by the injected body
  			pool.importPackage("com.talnolio.xrebel.sdk.rabbitmq");
  			pool.importPackage("com.talnolio.xrebel.sdk.collectors");
  			
  			// The instanceof check guards the cast of $1 that is passed to start. Runtime
  			// exceptions are rethrown as they are, and finally stops the context. Other arguments
  			// fall to the else branch and run the copy with no context.
  			m.setBody(
  				"{" +
				"  if ($1 instanceof XrSpringRabbitMessage) {" +
    			"    RequestContext __xr__request = RabbitMQContext.start(" + $0_getClass + ", \"" + m.getName() + "\", (XrSpringRabbitMessage)$1);" +
    			"    try { " + m2.getName() + "($$);" +
    			"    }" +
    			"    catch (RuntimeException e) {" +
    			"      e.getStackTrace();" +
    			"      throw e;" +
    			"    }" +
    			"    finally {" +
    			"      RabbitMQContext.stop(__xr__request);" +
    			"    }" +
				"  }" +
				"  else {" +
				m2.getName() + "($$);" +
				"  }" +
				"}"
			);
			}
		} catch (NotFoundException e) {
		  // Any NotFoundException that escapes the steps above is logged at debug and leaves the
		  // class unchanged.
		  LOG.debug("Found Consumer {} without onMessage() method", cc.getName());
		}
	}
}
