/*
 * Instruments handleDelivery(String, Envelope, BasicProperties, byte[]) on consumer classes so
 * each delivery runs inside a request context. RabbitMQContext.start receives the consumer's
 * runtime class, the method name and all four arguments. The original body then runs as a copy,
 * and RabbitMQContext.stop gets the same context in finally on every exit path. PatchOnceHelper
 * marks each class so that a class reached again is not rewritten a second time.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class RabbitMQConsumerPatcher extends AbstractBytecodeTransformer {
  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  /**
   * Plugin filter used to leave the JMS listener consumer to the JMS plugin when that plugin is
   * accepted.
   */
  private final PluginFilter settings;

  public RabbitMQConsumerPatcher(PluginFilter settings) {
    this.settings = settings;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    if (clazz.getName().equals("com.rabbitmq.jms.client.MessageListenerConsumer") && settings.accepts(XRebelPluginType.JMS)) {
      return; // skipped when the JMS plugin is enabled
    }

    try {
      CtMethod method = clazz.getDeclaredMethod("handleDelivery", new CtClass[]{
          pool.get("java.lang.String"),
          pool.get("com.rabbitmq.client.Envelope"),
          pool.get("com.rabbitmq.client.AMQP$BasicProperties"),
          pool.get(byte[].class.getName())
      });

      log.trace("Found Consumer {}", clazz.getName());

      // The mark is checked only after handleDelivery is found, so a class without that method is
      // never marked. A non-void or native method is still marked before it is skipped.
      if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
        log.debug("Class {} is already patched.", clazz.getName());
        return;
      }

      // if returns non-void or is native, we can't patch it
      if (CtClass.voidType != method.getReturnType() || Modifier.isNative(method.getModifiers())) {
        return;
      }

      CtMethod copy = JavassistNames.copyMethod(method);
      // These imports let the body source use short names such as RequestContext and
      // RabbitMQContext.
      pool.importPackage("com.talnolio.xrebel.sdk.rabbitmq");
      pool.importPackage("com.talnolio.xrebel.sdk.collectors");
      // IOException and RuntimeException are caught only to be rethrown unchanged. The finally
      // block ends the context whether the copy returns or throws.
      method.setBody("{" +
          "  RequestContext __xr__request = RabbitMQContext.start($0.getClass(), \"" + method.getName() + "\", $1, $2, $3, $4);" +
          "  try { " + copy.getName() + "($$);" +
          "  }" +
          "  catch (java.io.IOException e) {" +
          "    e.getStackTrace();" +
          "    throw e;" +
          "  }" +
          "  catch (RuntimeException e) {" +
          "    e.getStackTrace();" +
          "    throw e;" +
          "  }" +
          "  finally {" +
          "    RabbitMQContext.stop(__xr__request);" +
          "  }" +
          "}"
      );
    }
    catch (NotFoundException e) {
      // Consumers without this exact signature, or whose parameter types are not in the pool, stay
      // untouched.
      log.debug("Found Consumer {} without handleDelivery() method", clazz.getName());
    }
  }
}
