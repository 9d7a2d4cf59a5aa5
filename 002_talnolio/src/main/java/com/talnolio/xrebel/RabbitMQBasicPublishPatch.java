/*
 * Wraps the six-argument basicPublish method of a RabbitMQ channel class so that each publish is
 * timed and reported to RabbitMQContext. JavassistNames.copyMethod moves the original body to a
 * renamed copy. The new body calls that copy with the same arguments, then registers the message
 * with the elapsed time. Classes without that exact signature are logged and left unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RabbitMQBasicPublishPatch extends JavassistClassBytecodeProcessor {
	
	private static final Logger LOG = LoggerFactory.getLogger("RabbitMQ");
	
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		try {
			// The lookup matches exact parameter types: exchange, routing key, mandatory,
			// immediate, properties and body. If any of them is missing, a NotFoundException skips
			// patching.
			CtMethod m = cc.getDeclaredMethod("basicPublish", new CtClass[] {
					pool.get(String.class.getName()),
					pool.get(String.class.getName()),
					pool.get(boolean.class.getName()),
					pool.get(boolean.class.getName()),
					pool.get("com.rabbitmq.client.AMQP$BasicProperties"),
					pool.get(byte[].class.getName()),
			});
			
			String stopwatchClass = "com.talnolio.xrebel.sdk.time.Stopwatch";
			// The copy must exist before setBody replaces the body, because the new body calls it
			// by name.
			CtMethod m2 = JavassistNames.copyMethod(m);
			// $1, $2, $5 and $6 are the exchange, the routing key, the properties and the body;
			// the two boolean flags are not reported. The catch registers the message with the
			// exception before handing it to Rethrower.rethrow, and the line after the try
			// registers it with null.
			m.setBody(
					"{  " +
					stopwatchClass + " __xr__stopwatch = new " + stopwatchClass + "();" +
					
					"  try {" +
					"    " + m2.getName() + "($$);" +
					"  }" +
					"  catch (Exception e) {" +
					"    e.getStackTrace();" +
					"    " + RabbitMQContext.class.getName() + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, e);" +
					"    " + Rethrower.class.getName() + ".rethrow(e);" +
					"  }" +
					"  " + RabbitMQContext.class.getName() + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, null);" +
					"}"
			);
		} catch (NotFoundException e) {
			// Logged at info with the class name, and the class bytes stay as they were.
			LOG.info("Failed to patch {}: {}", cc.getName(), e);
		}
	}
}
