/*
 * Base for processors that instrument methods. Each chosen method's body is moved into a copy, and
 * the original gets a new body. That body calls onStartCall, runs the copy, reports object results
 * through onReturn and reports exceptions through onError before rethrowing them. It always calls
 * onEndCall in a finally block. The collector is not referenced directly: a source expression
 * looks it up at run time from CollectorRegistry, keyed by the instrumented object's class loader.
 * Subclasses select methods by name with wrapMatchingMethods or hand specific overloads to
 * wrapMethod.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.mongodb3.sdk.CollectorRegistry;
import com.talnolio.xrebel.JavassistNames;

import java.util.Set;

public abstract class MethodWrapperProcessor extends JavassistClassBytecodeProcessor {

  protected static final Logger log = LoggerFactory.getLogger("MongoDB");
  
  /**
   * This string is pasted into generated method bodies, so it is evaluated inside the instrumented
   * method, where this is the target object.
   */
  protected static final String collectorCallExpression = CollectorRegistry.class.getName() + 
      ".get(this.getClass().getClassLoader())";

  protected void wrapMatchingMethods(CtClass ctClass, Set<String> methodNames) throws CannotCompileException, NotFoundException {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // skip methods flagged with 0x40 (bridge methods)
      if ((m.getModifiers() & 0x40) != 0) {
        continue;
      }
      if (methodNames.contains(m.getName())) {
        wrapMethod(m);
      }
    }
  }

  protected void wrapMethod(CtMethod m) throws CannotCompileException, NotFoundException {
    CtMethod c = JavassistNames.copyMethod(m);
    String callOriginalPart;
    // Three shapes of call. A void method just calls the copy. A primitive result, for example a
    // long from count, is returned directly without onReturn. An object result is stored in
    // retval, passed to onReturn and then returned.
    if (CtClass.voidType == m.getReturnType()) {
      callOriginalPart = c.getName() + "($$);";
    } else if (m.getReturnType().isPrimitive()) {
      callOriginalPart = "return " + c.getName() + "($$);";
    } else {
      callOriginalPart = c.getReturnType().getName() + " retval = " + c.getName() + "($$);" + collectorCallExpression + 
          ".onReturn(retval);return retval;";
    }
    // Only Exception is caught and reported. Errors bypass onError but still reach onEndCall
    // through finally. The method's name is embedded as a string literal so that onError can
    // identify the operation.
    m.setBody("{" +
        "  try {" +
        "    " + collectorCallExpression + ".onStartCall(this);" +
        "    " + callOriginalPart +
        "  } catch (Exception __xr__ex) {" +
        "    " + collectorCallExpression + ".onError(__xr__ex, \"" + m.getName() + "\");" +
        "    throw __xr__ex;" +
        "  } finally {" +
        "    " + collectorCallExpression + ".onEndCall();" +
        "  }" +
        "}");
  }
  
}
