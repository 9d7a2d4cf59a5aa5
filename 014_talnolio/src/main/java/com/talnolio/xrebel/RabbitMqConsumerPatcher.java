/*
 * Rewrites a RabbitMQ consumer class so that each delivery through handleDelivery runs inside a
 * request context. It looks up the four-argument handleDelivery method and copies its original
 * body into a delegate method. It then replaces the body with code that calls
 * RabbitMQContext.start before the delegate and RabbitMQContext.stop in a finally block. Classes
 * that lack the method, are already patched, or do not match the expected shape are left
 * unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

/**
 * Patches a consumer of messages.
 */
public class RabbitMqConsumerPatcher extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");
  private final PluginEnablement pluginRegistry;

  public RabbitMqConsumerPatcher(PluginEnablement pluginRegistry) {
    this.pluginRegistry = pluginRegistry;
  }

  @Override
  public void process(ClassPool cc, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // The RabbitMQ JMS MessageListenerConsumer is not touched when the JMS plugin is enabled.
    if (clazz.getName().equals("com.rabbitmq.jms.client.MessageListenerConsumer")) {
      if (pluginRegistry.isEnabled(XRebelPluginType.JMS)) {
        return;
      }
    }

    try {
      // This throws NotFoundException when the class does not declare this exact signature itself,
      // which the outer catch turns into a debug log and no patch.
      CtMethod method = clazz.getDeclaredMethod("handleDelivery", new CtClass[] {
        cc.get("java.lang.String"), // consumerTag
        cc.get("com.rabbitmq.client.Envelope"),
        cc.get("com.rabbitmq.client.AMQP$BasicProperties"),
        cc.get(byte[].class.getName())
      });

      log.trace("Found Consumer {}", clazz.getName());

      // Marks the class as patched and reports whether it already was, so a class seen twice is
      // not wrapped twice; it runs before setBody so the second pass returns early.
      if (PatchOnceHelper.getAndSetAlreadyPatched(cc, clazz)) {
        log.debug("Class {} is already patched.", clazz.getName());
        return;
      }

      // Only void, non-native methods are rewritten, because the new body calls the delegate
      // without returning a value and a native method has no body to copy.
      if (CtClass.voidType != method.getReturnType() || Modifier.isNative(method.getModifiers())) {
        return;
      }

      // The delegate keeps the original logic, and the rewritten method below forwards all
      // arguments to it with $$.
      CtMethod delegate = JavassistNames.copyMethod(method);

      // $0 is the receiver, and $1 to $4 are consumerTag, envelope, properties and body.
      // IOException and RuntimeException are rethrown unchanged, and stop always runs, so the
      // context is closed even when the handler fails.
      method.setBody("{" +
          "  " + RequestContext.class.getName() + " __xr__request = " + inject(RabbitMQContext.class) + ".start($0.getClass(), \"" + method.getName() + "\", $1, $2, $3, $4);" +
          "  try { " +
          "    " + delegate.getName() + "($$);" +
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
          "    " + inject(RabbitMQContext.class) + ".stop(__xr__request);" +
          "  }" +
          "}"
      );
    } catch (NotFoundException e) {
      log.debug("Found Consumer {} without handleDelivery() method", clazz.getName());
    }
  }
}
