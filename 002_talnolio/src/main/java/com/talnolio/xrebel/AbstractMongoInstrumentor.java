/*
 * Rewrites chosen methods of a class so that each call reports to a collector that is looked up
 * through the instance's class loader. instrumentMethods picks the declared methods whose names
 * are in the given set. instrumentMethod then gives each one a new body. That body signals the
 * start of the call, calls the copy made by JavassistNames.copyMethod with the same arguments,
 * reports the object result or any exception, and signals the end.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.mongodb3.sdk.CollectorRegistry;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.Set;

public abstract class AbstractMongoInstrumentor extends JavassistClassBytecodeProcessor {

  protected static final Logger LOGGER = LoggerFactory.getLogger("MongoDB");
  /**
   * The text is pasted into generated source and evaluated inside each instrumented method at run
   * time; because it refers to this, it only compiles in instance methods.
   */
  protected static String CONTEXT_EXPRESSION = CollectorRegistry.class.getName() + ".get(this.getClass().getClassLoader())";

  protected void instrumentMethods(CtClass clazz, Set<String> methods) throws CannotCompileException, NotFoundException {
    // Methods are matched by name only, so every overload that has a listed name gets wrapped.
    for(CtMethod m : clazz.getDeclaredMethods()) {
      if(methods.contains(m.getName())) {
        instrumentMethod(m);
      }
    }
  }

  protected void instrumentMethod(CtMethod m) throws CannotCompileException, NotFoundException {
    CtMethod copy = JavassistNames.copyMethod(m);
    String body;
    // A void method only calls the copy, so onReturn is never reported for it.
    if(CtClass.voidType == m.getReturnType()) {
      body = copy.getName() + "($$);";
    } else {
      // Primitive results are returned directly without going through onReturn.
      if(m.getReturnType().isPrimitive()) {
        body = "return " + copy.getName() + "($$);";
      } else {
        body =
          copy.getReturnType().getName() + " retval = " + copy.getName() + "($$);" +
            CONTEXT_EXPRESSION + ".onReturn(retval);" +
            "return retval;";
      }
    }
    // onEndCall sits in finally, so it runs on both normal and exceptional exit; the exception is
    // reported together with the method name and then rethrown unchanged.
    m.setBody(
      "{" +
      "  try {" +
      "    " + CONTEXT_EXPRESSION + ".onStartCall(this);" +
      "    " + body +
      "  } catch (Exception __xr__ex) {" +
      "    " + CONTEXT_EXPRESSION + ".onError(__xr__ex, \"" + m.getName() + "\");" +
      "    throw __xr__ex;" +
      "  } finally {" +
      "    " + CONTEXT_EXPRESSION + ".onEndCall();" +
      "  }" +
      "}");
  }
}
