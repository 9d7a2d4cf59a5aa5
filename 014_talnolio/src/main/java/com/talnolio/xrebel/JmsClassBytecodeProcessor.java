/*
 * Rewrites the JMS send overloads of the processed class so each call is bracketed by
 * JmsContext.startCall and endCall, with the message and any failure passed to endCall. process
 * resolves the JMS parameter types from the class pool and imports the JmsContext package for the
 * generated source. It then patches four overloads, skipping any that is missing or has no body.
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
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.JavassistNames;

public class JmsClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private final static Logger LOG = LoggerFactory.getLogger("JMS");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtClass message = pool.get("javax.jms.Message");
    CtClass destination = pool.get("javax.jms.Destination");
    CtClass intClass = pool.get(int.class.getName());
    CtClass longClass = pool.get(long.class.getName());

    pool.importPackage("com.talnolio.xrebel.sdk.io.jms");

    // The second argument names which parameter holds the message: $1 when send takes only the
    // message, $2 when a Destination comes first.
    patchSend(ctClass, "$1", message);
    patchSend(ctClass, "$1", message, intClass, intClass, longClass);
    patchSend(ctClass, "$2", destination, message);
    patchSend(ctClass, "$2", destination, message, intClass, intClass, longClass);
  }

  private void patchSend(CtClass jmsProxy, String arg, CtClass... types) throws CannotCompileException {
    try {
      // getDeclaredMethod sees only methods declared in this class, not inherited ones. A
      // NotFoundException is logged at debug level.
      CtMethod send = jmsProxy.getDeclaredMethod("send", types);
      // Native and abstract methods (a sub-interface such as QueueSender) have no body to
      // replace, so they are left as they are.
      if (Modifier.isNative(send.getModifiers()) || Modifier.isAbstract(send.getModifiers())) {
        return;
      }
      // The new body calls the method returned by copyMethod by its name, passing all original
      // arguments with $$.
      CtMethod method = JavassistNames.copyMethod(send);

      // endCall receives the exception on failure, before the rethrow, and null after a normal
      // return.
      String body = "{  "
              + inject(JmsContext.class) + ".startCall();  try {    " + method.getName() + "($$);  }  "
              + "catch (Exception e) {    e.getStackTrace();    " + inject(JmsContext.class) + ".endCall(" + arg + ", e);    " + Rethrower.class.getName() + ".rethrow(e);  }  " + inject(JmsContext.class) + ".endCall(" + arg + ", null);}";

      send.setBody(body);
    } catch (NotFoundException e) {
      LOG.debug("Failed to patch {}.send({})", jmsProxy.getName(), types);
    }
  }

}
