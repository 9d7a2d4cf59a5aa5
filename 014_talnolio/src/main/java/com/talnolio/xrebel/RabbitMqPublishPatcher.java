/*
 * Rewrites ChannelN.basicPublish so that each publish is timed and reported. The original body is
 * copied into a delegate. The new body starts a Stopwatch, calls the delegate, and passes the
 * elapsed time, exchange, routing key, properties, body and any exception to
 * RabbitMQContext.registerRabbitMessage. When the six-argument basicPublish is not declared, the
 * class is only logged and left as is.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.JavassistNames;

/**
 * Patches publisher messages.
 */
public class RabbitMqPublishPatcher extends JavassistClassBytecodeProcessor {
  
  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  @Override
  public void process(ClassPool cc, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // The parameter list must match exactly; a missing or differently typed overload goes to the
      // NotFoundException handler.
      CtMethod method = clazz.getDeclaredMethod("basicPublish", new CtClass[] {
        cc.get("java.lang.String"), // exchange
        cc.get("java.lang.String"), // routingKey
        cc.get(boolean.class.getName()), // mandatory
        cc.get(boolean.class.getName()), // immediate
        cc.get("com.rabbitmq.client.AMQP$BasicProperties"), // props
        cc.get(byte[].class.getName()) // body
      });

      // The class name is a string because it is only referenced inside the generated source,
      // which Javassist compiles against the target's class pool.
      String stopwatchClass = "com.talnolio.xrebel.sdk.time.Stopwatch";

      CtMethod delegate = JavassistNames.copyMethod(method);

      // On failure, the message is registered with the exception and then rethrown through
      // Rethrower, which lets a checked Exception escape even though the body is only declared to
      // catch Exception. On success, execution reaches the final registration with a null
      // exception, so each call registers exactly once. $1, $2, $5 and $6 are exchange,
      // routingKey, props and body.
      method.setBody("{" +
          "  " + stopwatchClass + " __xr__stopwatch = new " + stopwatchClass + "();" +
          "  try {" +
          "    " + delegate.getName() + "($$);" +
          "  } catch (Exception e) {" +
          "    e.getStackTrace();" +
          "    " + inject(RabbitMQContext.class) + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, e);" +
          "    " + Rethrower.class.getName() + ".rethrow(e);" +
          "  }" +
          "  " + inject(RabbitMQContext.class) + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, null);" +
          "}"
      );
    } catch (NotFoundException nfe) {
      log.info("Failed to patch {}: {}", clazz.getName(), nfe);
    }
  }  
}
