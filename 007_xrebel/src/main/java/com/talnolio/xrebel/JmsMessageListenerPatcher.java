/*
 * Rewrites each concrete, non-static, void onMessage method with at least one parameter so that
 * its original body runs, through a copy, between JmsContext.start and JmsContext.stop. process
 * skips the ignored package, then calls ensurePatchMarker, which adds an __xr__patched method the
 * first time a class is seen; a class that already declares it is left unchanged, so no listener
 * is wrapped twice. wrapOnMessageBody builds the replacement source and imports the packages its
 * short names need before compiling it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Bytecode patcher
 * 
 * Wraps the onMessage methods of message listeners:
 *
 * public void onMessage(Message m) {
 *   RequestContext __xr__request = JmsContext.start(this.getClass(), m);
 *   try {
 *     (copy of the original onMessage)(m);
 *   } catch (RuntimeException e) {
 *     throw e;
 *   } finally {
 *     JmsContext.stop(__xr__request);
 *   }
 * }
 */
public class JmsMessageListenerPatcher extends AbstractBytecodeTransformer {

  private static final Logger log = LoggerFactory.getLogger("JMS");
  /**
   * Matched against the exact package name, so classes in subpackages of this package are still
   * patched.
   */
  private final Set<String> ignoredPackages = new HashSet<String>(Arrays.asList("org.apache.activemq.ra"));

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // skip some known packages
    if (ignoredPackages.contains(ctClass.getPackageName())) {
      return;
    }
    try {
      // The marker is added before any onMessage is wrapped, so it is present even when no method
      // qualifies.
      if (ensurePatchMarker(ctClass)) {
        log.debug("Class {} is already patched. Probably a bytecode proxy", ctClass.getName());
        return;
      }
      // Only methods declared by this class are checked; an inherited onMessage is not wrapped
      // here.
      for (CtMethod m : ctClass.getDeclaredMethods("onMessage")) {
        CtClass[] parameterTypes = null;
        try {
          parameterTypes = m.getParameterTypes();
        } catch (NotFoundException e) {
          // parameter types could not be resolved, the method is skipped
        }
        // A method without parameters is skipped because the template passes $1 to
        // JmsContext.start.
        if (parameterTypes == null || parameterTypes.length == 0) {
          continue;
        }
        log.trace("Found MDB {} {}", ctClass.getName(), m);
        // Native and abstract methods have no body to move, a static method has no $0 for
        // getClass, and the template returns no value.
        if (CtClass.voidType == m.getReturnType() && !Modifier.isNative(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers())) {
          wrapOnMessageBody(pool, m);
        }
      }
    } catch (NotFoundException e) {
      log.debug("Found MessageListener without onMessage() method");
    }
  }

  private void wrapOnMessageBody(ClassPool pool, CtMethod m) throws CannotCompileException {
    CtMethod orig = JavassistNames.copyMethod(m);

    // $0 is this, $1 the first argument and $$ all arguments, so the copy gets the same arguments;
    // the finally block calls stop on both return and exception.
    String template = "{" +
        "  RequestContext __xr__request = JmsContext.start($0.getClass(), $1);" +
        "  try { " +
        orig.getName() + "($$);" +
        "  } catch (RuntimeException e) {" +
        "    e.getStackTrace();" +
        "    throw e;" +
        "  } finally {" +
        "    JmsContext.stop(__xr__request);" +
        "  }" +
        "}";

    // The template uses the short names JmsContext and RequestContext, so these imports must be
    // registered before setBody compiles it.
    pool.importPackage("com.talnolio.xrebel.sdk.io.jms");
    pool.importPackage("com.talnolio.xrebel.sdk.collectors");

    m.setBody(template);
  }

  /**
   * Returns true if the class already has the patch marker method, otherwise adds it and returns false.
   */
  private boolean ensurePatchMarker(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("__xr__patched");
      return true;
    } catch (NotFoundException nfe) {
      ctClass.addMethod(CtNewMethod.make("public void __xr__patched(){}", ctClass));
      return false;
    }
  }
}
