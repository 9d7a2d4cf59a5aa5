/*
 * Instruments declared onMessage methods of Spring AMQP listener classes so that messages carrying
 * XrSpringRabbitMessage are handled inside a RabbitMQ request context. Each method body moves into
 * a copy. The new body calls RabbitMQContext.start with a class, the method name and the message,
 * then calls the copy and stops the context in finally. The class is the delegate's class when the
 * listener declares getDelegate, otherwise the listener's own class.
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

public class RabbitMQSpringListenerPatcher extends AbstractBytecodeTransformer {
  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // The mark is set before any other check, so a class later skipped for a missing Message
      // class or a non-void onMessage still counts as patched.
      if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
        log.debug("Class {} is already patched.", clazz.getName());
        return;
      }
      // Collects every overload named onMessage.
      CtMethod[] methods = clazz.getDeclaredMethods("onMessage");

      log.trace("Found Consumer {}", clazz.getName());

      // Source text placed into the generated body as the first start argument. $0 is the listener
      // itself.
      String queue = "$0.getClass()";

      try {
        // A declared getDelegate makes the body report the delegate's class, which is looked up on
        // each call.
        clazz.getDeclaredMethod("getDelegate");
        // seems that this is a wrapper
        queue = "getDelegate().getClass()";
      }
      catch (NotFoundException e) {
        // not delegate
      }

      try {
        // Without the Spring Message class in the pool, the listener is left unchanged and the
        // skip is logged.
        pool.get("org.springframework.amqp.core.Message");
        // yep, we have the class
      }
      catch (NotFoundException e) {
        log.info("Spring message listener for AMQP not on classpath, skipping insturmenteation for {}", clazz);
        return;
      }

      for (CtMethod method : methods) {
        // if returns non-void or is native, we can't patch it
        if (CtClass.voidType != method.getReturnType() || Modifier.isNative(method.getModifiers())) {
          // A non-void or native overload stops the whole loop. Overloads processed before it keep
          // their new bodies, and those after it stay unpatched.
          return;
        }

        CtMethod copy = JavassistNames.copyMethod(method);
        pool.importPackage("com.talnolio.xrebel.sdk.rabbitmq");
        pool.importPackage("com.talnolio.xrebel.sdk.collectors");

        // An argument that is not an XrSpringRabbitMessage goes straight to the copy with no
        // context. Only RuntimeException is caught and rethrown, and checked exceptions still pass
        // through finally.
        method.setBody("{" +
            "  if ($1 instanceof XrSpringRabbitMessage) {" +
            "    RequestContext __xr__request = RabbitMQContext.start(" + queue + ", \"" + method.getName() + "\", (XrSpringRabbitMessage)$1);" +
            "    try { " + copy.getName() + "($$);" +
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
            copy.getName() + "($$);" +
            "  }" +
            "}"
        );
      }
    }
    catch (NotFoundException e) {
      // A NotFoundException from the lookups above or from resolving a return type is only logged.
      log.debug("Found Consumer {} without onMessage() method", clazz.getName());
    }
  }
}
