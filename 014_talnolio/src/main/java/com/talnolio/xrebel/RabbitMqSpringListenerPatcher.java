/*
 * Rewrites the onMessage methods of Spring AMQP listener classes so that messages implementing
 * XrSpringRabbitMessage run inside a RabbitMQContext request. The class is marked as patched
 * first. The reported class comes from getDelegate() when the class declares one. Nothing is
 * patched when Spring's Message class is not on the class pool. Each qualifying method keeps its
 * logic in a copied delegate, and the new body wraps that delegate with start and stop calls.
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
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitMessage;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

public class RabbitMqSpringListenerPatcher extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  @Override
  public void process(ClassPool cc, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // The patch-once mark is set before anything else, so the class counts as patched even when
      // a later check returns early.
      if (PatchOnceHelper.getAndSetAlreadyPatched(cc, clazz)) {
        log.debug("Class {} is already patched.", clazz.getName());
        return;
      }

      // All declared onMessage overloads are collected, such as a single-argument version and one
      // that also takes a Channel.
      CtMethod[] methods = clazz.getDeclaredMethods("onMessage");

      log.trace("Found Consumer {}", clazz.getName());

      String getClassLater = "$0.getClass()";

      // When the listener declares getDelegate(), the generated code reports the delegate's class
      // instead of the wrapper's own class.
      try {
        clazz.getDeclaredMethod("getDelegate");
        getClassLater = "getDelegate().getClass()";
      } catch (NotFoundException e) {
        // No getDelegate() method found
      }

      try {
        // Check if Spring AMQP classes are available
        cc.get("org.springframework.amqp.core.Message");
      } catch (NotFoundException e) {
        log.info("Spring message listener for AMQP not on classpath, skipping insturmenteation for {}", clazz);
        return;
      }

      for (final CtMethod method : methods) {

        // Only void, non-native methods can be wrapped. The first method that fails this check
        // returns from process, so the remaining methods in the array are left as they are.
        if (CtClass.voidType != method.getReturnType() || Modifier.isNative(method.getModifiers())) {
          return;
        }


        final CtMethod delegate = JavassistNames.copyMethod(method);
        final String springMessage = XrSpringRabbitMessage.class.getName();

        // $1 is the message. Only messages that implement XrSpringRabbitMessage, added by
        // RabbitMqSpringMessagePatcher, open a request; any other message goes straight to the
        // delegate. RuntimeException is rethrown, and stop runs in finally.
        method.setBody("{" +
            "  if (" + "$1" + " instanceof " + springMessage + ") {" +
            "    " + RequestContext.class.getName() + " __xr__request = " + inject(RabbitMQContext.class) + ".start(" + getClassLater + ", \"" + method.getName() + "\", (" + springMessage + ")$1);" +
            "    try { " +
            "      " + delegate.getName() + "($$);" +
            "    }" +
            "    catch (RuntimeException e) {" +
            "      e.getStackTrace();" +
            "      throw e;" +
            "    }" +
            "    finally {" +
            "      " + inject(RabbitMQContext.class) + ".stop(__xr__request);" +
            "    }" +
            "  }" +
            "  else {" +
            "    " + delegate.getName() + "($$);" +
            "  }" +
            "}"
        );
      }
    } catch (NotFoundException e) {
      log.debug("Found Consumer {} without onMessage() method", clazz.getName());
    }
  }
}
