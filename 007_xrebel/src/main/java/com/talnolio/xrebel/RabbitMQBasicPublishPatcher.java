/*
 * Rewrites the six-argument basicPublish method of a channel class so each publish is timed and
 * reported. The original body is moved into a copy made by JavassistNames.copyMethod. The new body
 * starts a Stopwatch, calls the copy with the same arguments, and hands the elapsed time, the two
 * string arguments, the properties and the body to RabbitMQContext.registerRabbitMessage.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RabbitMQBasicPublishPatcher extends AbstractBytecodeTransformer {
  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // The order of these parameter types fixes what $1, $2, $5 and $6 mean in the generated body
      // below.
      CtMethod method = clazz.getDeclaredMethod("basicPublish", new CtClass[]{
          pool.get("java.lang.String"),
          pool.get("java.lang.String"),
          pool.get(boolean.class.getName()),
          pool.get(boolean.class.getName()),
          pool.get("com.rabbitmq.client.AMQP$BasicProperties"),
          pool.get(byte[].class.getName())
      });

      String stopWatchClassName = "com.talnolio.xrebel.sdk.time.Stopwatch";
      CtMethod copy = JavassistNames.copyMethod(method);
      // A failed publish is registered with its exception and then passed to Rethrower.rethrow, so
      // the caller still sees it. A successful one is registered with a null exception.
      method.setBody("{" +
          "  " + stopWatchClassName + " __xr__stopwatch = new " + stopWatchClassName + "();" +
          "  try {" +
          "    " + copy.getName() + "($$);" +
          "  }" +
          "  catch (Exception e) {" +
          "    e.getStackTrace();" +
          "    " + RabbitMQContext.class.getName() + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, e);" +
          "    " + Rethrower.class.getName() + ".rethrow(e);" +
          "  }" +
          "  " + RabbitMQContext.class.getName() + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, null);" +
          "}");
    }
    catch (NotFoundException e) {
      // A missing method or parameter type leaves the class unchanged and is only logged.
      log.info("Failed to patch {}: {}", clazz.getName(), e);
    }
  }
}
