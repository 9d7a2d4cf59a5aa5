/*
 * Instruments RabbitMQ consumer classes by wrapping handleDelivery(String, Envelope,
 * AMQP.BasicProperties, byte[]), so each delivery runs between RabbitMQContext.start and
 * RabbitMQContext.stop. The original body moves to a copy made by JavassistNames.copyMethod, and
 * the new body calls that copy. PatchOnceHelper keeps a class from being wrapped twice. The JMS
 * MessageListenerConsumer is skipped when the JMS plugin is enabled.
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
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class RabbitMQConsumerPatch extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getLogger("RabbitMQ");
  /**
   * Consulted only to decide whether MessageListenerConsumer is skipped.
   */
  private final PluginEnablementChecker settings;

  public RabbitMQConsumerPatch(PluginEnablementChecker settings) {
    this.settings = settings;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // With the JMS plugin enabled, this one consumer class is returned from untouched, before any
    // method lookup.
    if (cc.getName().equals("com.rabbitmq.jms.client.MessageListenerConsumer") && settings.isEnabled(XRebelPluginType.JMS)) {
      return;
    }
    try {
      CtMethod m = cc.getDeclaredMethod("handleDelivery", new CtClass[] {
          pool.get(String.class.getName()),
          pool.get("com.rabbitmq.client.Envelope"),
          pool.get("com.rabbitmq.client.AMQP$BasicProperties"),
          pool.get(byte[].class.getName()),
      });

      LOG.trace("Found Consumer {}", cc.getName());
      // Runs only after handleDelivery is found, so classes without it never reach this check. It
      // comes before the void and native test below.
      if (PatchOnceHelper.getAndSetAlreadyPatched(pool, cc)) {
        LOG.debug("Class {} is already patched.", cc.getName());
        return;
      }
      // Only void, non-native methods are instrumented
      if (!(CtClass.voidType == m.getReturnType() && !Modifier.isNative(m.getModifiers()))) {
        return;
      }
      // The copy must be made before setBody replaces the body, because the injected code calls
      // the copy by its generated name.
      CtMethod m2 = JavassistNames.copyMethod(m);

      // import classes referenced by the injected body
      pool.importPackage("com.talnolio.xrebel.sdk.rabbitmq");
      pool.importPackage("com.talnolio.xrebel.sdk.collectors");

      // $0 is the consumer, and $1 to $4 are the consumer tag, envelope, properties and body.
      // IOException and RuntimeException are rethrown as they are, and finally stops the context
      // on both normal and exceptional exit.
      m.setBody(
          "{" +
              "  RequestContext __xr__request = RabbitMQContext.start($0.getClass(), \"" + m.getName() + "\", $1, $2, $3, $4);" +
              "  try { " + m2.getName() + "($$);" +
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
    } catch (NotFoundException e) {
      // Reached when this exact handleDelivery signature is missing or one of its types can't be
      // resolved, and the class is left unchanged.
      LOG.debug("Found Consumer {} without handleDelivery() method", cc.getName());
    }
  }
}
