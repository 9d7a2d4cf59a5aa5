/*
 * Wraps the onMessage methods of message-listener classes so that each message delivery runs
 * between JmsContext.start and JmsContext.stop. process skips classes in listed packages and
 * classes that already carry the __xr__patched marker method, then rewrites each declared
 * onMessage that takes parameters, returns void and is neither native, static nor abstract. Each
 * rewrite keeps the original body in a copy and gives onMessage a body that starts the context,
 * calls the copy and stops the context in a finally block.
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
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JmsMessageListenerInstrumentor extends JavassistClassBytecodeProcessor {

  private static final Logger logger = LoggerFactory.getLogger("JMS");

  /**
   * Compared exactly with cc.getPackageName, so classes in subpackages of a listed package are
   * still processed.
   */
  private final Set<String> ignoredPackages = new HashSet<>(Arrays.asList(
          "org.apache.activemq.ra"
          ));

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    if (ignoredPackages.contains(cc.getPackageName())) {
      return;
    }

    try {
      // Bail out if we have already patched this class. This is a useful try to
      // mitigate hitting the same class when patching dynamically generated proxies

      if (ensurePatchedMarker(cc)) {
        logger.debug("Class {} is already patched. Probably a bytecode proxy", cc.getName());
        return;
      }

      // This can throw NotFoundException if there's no onMessage method. It will break
      // out of the processor. But that's ok since there won't be anything to instrument.
      CtMethod[] methods = cc.getDeclaredMethods("onMessage");

      for (CtMethod ctmethod : methods) {
        // A method whose parameter types cannot be resolved leaves ccs null and is skipped, as is
        // a no-argument overload, since the new body passes $1 to JmsContext.start.
        CtClass[] ccs = null;
        try {
          ccs = ctmethod.getParameterTypes();
        } catch (NotFoundException ex) { /* parameter types that cannot be resolved are ignored */
        }
        if (ccs != null && ccs.length != 0) {
          logger.trace("Found MDB {} {}", cc.getName(), ctmethod);
          // voidType is a shared singleton, so comparing by identity is enough to detect a void
          // return.
          if (CtClass.voidType == ctmethod.getReturnType()
                  && !Modifier.isNative(ctmethod.getModifiers())
                  && !Modifier.isStatic(ctmethod.getModifiers())
                  && !Modifier.isAbstract(ctmethod.getModifiers())) {
            instrumentOnMessage(pool, ctmethod);
          }
        }
      }
    } catch (NotFoundException e) {
      logger.debug("Found MessageListener without onMessage() method");
    }
  }

  private void instrumentOnMessage(ClassPool pool, CtMethod method) throws CannotCompileException {
    // The copy keeps the original code because setBody replaces the method body; the new body
    // calls the copy with all arguments through $$.
    CtMethod copy = JavassistNames.copyMethod(method);
    pool.importPackage("com.talnolio.xrebel.sdk.io.jms");
    pool.importPackage("com.talnolio.xrebel.sdk.collectors");
    method.setBody(
            "{"
            + "  " + RequestContext.class.getName() + " __xr__request = " + inject(JmsContext.class) + ".start($0.getClass(), $1);"
            + "  try {"
            + "     " + copy.getName() + "($$);"
            + "  } catch (RuntimeException e) {"
            + "    e.getStackTrace();"
            + "    throw e;"
            + "  } finally {"
            + "    " + inject(JmsContext.class) + ".stop(__xr__request);"
            + "  }"
            + "}");
  }

  /**
   * Returns true if __xr__patched is already declared; otherwise it adds a public no-op
   * __xr__patched method and returns false, which means the marker is in place before onMessage is
   * rewritten.
   */
  private boolean ensurePatchedMarker(CtClass cc) throws CannotCompileException {
    try {
      cc.getDeclaredMethod("__xr__patched");
      return true;
    } catch (NotFoundException ignore) {
      cc.addMethod(CtNewMethod.make("public void __xr__patched(){}", cc));
      return false;
    }
  }
}
