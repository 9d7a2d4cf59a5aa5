package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.util.Rethrower;

/**
 * Bytecode patcher. Instruments the send() methods of a message producer
 * <p/>
 * public void send(Message m) {
 * JmsContext.startCall();
 * try {
 * (copy of the original send)(m);
 * } catch (Exception e) {
 * JmsContext.endCall(m, e);
 * rethrow e;
 * }
 * JmsContext.endCall(m, null);
 * }
 */
public class JmsSendPatcher extends AbstractBytecodeTransformer {

  private static final Logger log = LoggerFactory.getLogger("JMS");

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtClass message = pool.get("javax.jms.Message");
    CtClass dest = pool.get("javax.jms.Destination");
    CtClass intClass = pool.get(int.class.getName());
    CtClass longClass = pool.get(long.class.getName());
    pool.importPackage("com.talnolio.xrebel.sdk.io.jms");

    // instrumenting:
    // public void send(Message message)
    // public void send(Message message, int deliveryMode, int priority, long timeToLive)	
    wrapSendMethod(ctClass, "$1", message);
    // Each overload is looked up by its exact parameter types; a missing one is only logged, so
    // classes that declare a subset still get patched.
    wrapSendMethod(ctClass, "$1", message, intClass, intClass, longClass);
    // public void send(Destination destination, Message message)	
    // public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    wrapSendMethod(ctClass, "$2", dest, message);
    wrapSendMethod(ctClass, "$2", dest, message, intClass, intClass, longClass);
  }

  private void wrapSendMethod(CtClass ctClass, String messageParamName, CtClass... paramTypes) throws CannotCompileException {
    try {
      // Only methods declared on this class are found, not inherited ones.
      CtMethod send = ctClass.getDeclaredMethod("send", paramTypes);
      // A native method has no body that could be copied and replaced.
      if (Modifier.isNative(send.getModifiers()))
        return;

      CtMethod orig = JavassistNames.copyMethod(send);

      // endCall runs once on every path: with the exception before rethrowing, or with null after
      // a normal return.
      String template = "{" +
          "  JmsContext.startCall();" +
          "  try {" +
          "    " + orig.getName() + "($$);" + // invoke the copied original send
          "  }" +
          "  catch (Exception e) {" +
          "    e.getStackTrace();" +
          "    JmsContext.endCall(" + messageParamName + ", e);" + // report the exception
          "    " + Rethrower.class.getName() + ".rethrow(e);" + // and rethrow caught exception
          "  }" +
          "  JmsContext.endCall(" + messageParamName + ", null);" +
          "}";
      send.setBody(template);
    } catch (NotFoundException ignore) {
      // paramTypes is an array, so the log shows it as one argument.
      log.debug("Failed to patch {}.send({})", ctClass.getName(), paramTypes);
    }
  }
}
