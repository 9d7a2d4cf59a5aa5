/*
 * Shared Javassist helpers for the Mongo patchers. Three of them walk a method body with an
 * ExprEditor and match calls or constructions by class name. They either only detect a match or
 * replace each match with generated source, and they return whether anything matched. The other
 * two attach collector registration: addRegistrationHooks adds a catch and an after-return hook to
 * the existing body, while wrapWithRegistration replaces the body with a try/catch around a call.
 * In both, the message to register is picked by parameter number.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.JavassistNames;

public class MongoPatchUtil {

  private static final String collectorClassName = JavassistClassBytecodeProcessor.inject(MongoDBCollector.class);

  public static boolean hasMethodCall(final CtMethod ctMethod, final String className, final String methodName) throws CannotCompileException {
    // A one-element array is used because a local captured by the anonymous editor cannot be
    // reassigned.
    final boolean[] found = {false};

    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getClassName().equals(className) && m.getMethodName().equals(methodName)) {
          found[0] = true;
        }
      }
    });

    return found[0];
  }

  public static boolean replaceMethodCall(final CtMethod ctMethod, final String className, final String methodName, final String statement) throws CannotCompileException {
    final boolean[] found = {false};

    // Every matching call is replaced, not only the first, and the result is true if at least one
    // call was replaced.
    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getClassName().equals(className) && m.getMethodName().equals(methodName)) {
          m.replace(statement);
          found[0] = true;
        }
      }
    });

    return found[0];
  }

  public static boolean replaceNewExpr(final CtMethod ctMethod, final String className, final String statement) throws CannotCompileException {
    final boolean[] found = {false};

    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr m) throws CannotCompileException {
        // Matches on class name only, so every construction of that class inside the method is
        // rewritten.
        if (m.getClassName().equals(className)) {
          m.replace(statement);
          found[0] = true;
        }
      }
    });

    return found[0];
  }

  /**
   * messageVar is a parameter number given as text: "2" builds $2, the method's second argument.
   */
  public static void addRegistrationHooks(CtMethod method, ClassPool classPool, String messageVar) throws NotFoundException, CannotCompileException {
    CtClass exceptionType = classPool.get("java.lang.Exception");

    // Catch code must end by throwing or returning, and the return null after rethrow meets that
    // rule.
    method.addCatch("{" +
        "  $e.getStackTrace();" +
        "  " + collectorClassName + ".registerOutMessage((" + XrMongoDBMessage.class.getName() + ")$" + messageVar + ", $e);" +
        "  " + Rethrower.class.getName() + ".rethrow($e);" +
        "  return null;" +
        "}", exceptionType);

    // insertAfter runs only on normal return here, so a successful call registers the message with
    // a null exception.
    method.insertAfter("  " + collectorClassName + ".registerOutMessage((" + XrMongoDBMessage.class.getName() + ")$" + messageVar + ", null);");
  }

  public static void wrapWithRegistration(CtMethod method, String messageVar) throws CannotCompileException {
    CtMethod callMethod = JavassistNames.copyMethod(method);

    // The new body calls the method returned by copyMethod with the same arguments. If that
    // throws, it registers the message with the exception and hands the exception to Rethrower;
    // otherwise it registers the message and returns the result.
    method.setBody("{" +
      "  " + XrMongoDBMessage.class.getName() + " __xr__msg = (" + XrMongoDBMessage.class.getName() + ") $" + messageVar + ";" +
      "  Object result = null;" +
      "  try {" +
      "    result = " + callMethod.getName() + "($$);" +
      "  } catch (Exception e) {" +
      "    e.getStackTrace();" +
      "    " + collectorClassName + ".registerOutMessage(__xr__msg, e);" +
      "    " + Rethrower.class.getName() + ".rethrow(e);" +
      "  }" +
      "  " + collectorClassName + ".registerOutMessage(__xr__msg);" +
      "  return result;" +
      "}");
  }
}
