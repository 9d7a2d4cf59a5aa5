/*
 * Wraps chosen methods of a class being transformed so that each call reports its start, its
 * return value, any exception and its end to a collector registry. instrumentMethods picks
 * declared methods by name. instrumentMethod gets a copy of each method from
 * JavassistNames.copyMethod and replaces the original body with a try/catch/finally that calls the
 * copy with the same arguments. Subclasses decide which classes and methods to wrap.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.mongodb3.sdk.CollectorRegistry;

import java.util.Set;

public abstract class AbstractMongoDBInstrumentor extends AbstractBytecodeTransformer
{
  protected static final Logger log = LoggerFactory.getLogger("MongoDB");
  /**
   * Javassist source text spliced into generated bodies, so the registry is looked up at run time
   * through the instrumented object's own class loader; because it uses this, it only compiles
   * inside instance methods.
   */
  protected static String registryAccessor = CollectorRegistry.class.getName() + ".get(this.getClass().getClassLoader())";

  protected void instrumentMethods(CtClass clazz, Set<String> methodNames) throws CannotCompileException, NotFoundException
  {
    // Only methods declared on this class are matched, not inherited ones, and every overload that
    // shares a listed name is wrapped.
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (methodNames.contains(method.getName()))
        instrumentMethod(method);
    }
  }

  protected void instrumentMethod(CtMethod method) throws CannotCompileException, NotFoundException {
    CtMethod methodCopy = JavassistNames.copyMethod(method);
    String funcCall;
    // Void methods just call the copy, and primitive results are returned directly without going
    // through onReturn. Object results are held in retval, passed to onReturn, then returned.
    if (CtClass.voidType == method.getReturnType()) {
      funcCall = methodCopy.getName() + "($$);";
    } else if (method.getReturnType().isPrimitive()) {
      funcCall = "return " + methodCopy.getName() + "($$);";
    }
    else
      funcCall = methodCopy.getReturnType().getName() + " retval = " + methodCopy.getName() + "($$);" + registryAccessor + ".onReturn(retval);" + "return retval;";
    // The caught exception is reported and rethrown unchanged, and the finally block makes
    // onEndCall follow every onStartCall, even when the copy throws.
    method.setBody(
      "{" + "  try {" + "    " + registryAccessor + ".onStartCall(this);" + "    " + funcCall + "  } catch (Exception __xr__ex) {" + "    " + registryAccessor + ".onError(__xr__ex, \"" + method.getName() + "\");" + "    throw __xr__ex;" + "  } finally {" + "    " + registryAccessor + ".onEndCall();" + "  }" + "}");
  }
}
