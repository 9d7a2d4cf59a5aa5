/*
 * Static helpers that edit compiled method bodies for the MongoDB transformers. Three of them walk
 * a method's expressions with an ExprEditor to detect or replace calls or object creations.
 * Matching is by class name and, for calls, also by method name. The other two make a method
 * report a message to MongoDBCollector when it finishes. One adds a catch plus an after-hook; the
 * other moves the body into a copy and wraps the call.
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
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoInstrumentationHelper
{
  public static boolean hasMethodCall(CtMethod method, final String className, final String methodName) throws CannotCompileException {
    // A one-element array lets the anonymous editor set the result, since it can only capture
    // effectively final locals.
    final boolean[] hit = { false };
    method.instrument(new ExprEditor()
        {
          @Override
          public void edit(MethodCall call) throws CannotCompileException {
            if (call.getClassName().equals(className) && call.getMethodName().equals(methodName)) {
              hit[0] = true;
            }
          }
        });
    return hit[0];
  }

  
  public static boolean replaceMethodCall(CtMethod method, final String className, final String methodName, final String replacement) throws CannotCompileException {
    final boolean[] hit = { false };
    method.instrument(new ExprEditor()
        {
          @Override
          public void edit(MethodCall call) throws CannotCompileException {
            // Every matching call in the body is replaced, not only the first, and the result
            // tells whether at least one was.
            if (call.getClassName().equals(className) && call.getMethodName().equals(methodName)) {
              call.replace(replacement);
              hit[0] = true;
            } 
          }
        });
    return hit[0];
  }

  
  public static boolean replaceNewExpr(CtMethod method, final String className, final String replacement) throws CannotCompileException {
    final boolean[] hit = { false };
    method.instrument(new ExprEditor()
        {
          @Override
          public void edit(NewExpr expr) throws CannotCompileException {
            if (expr.getClassName().equals(className)) {
              expr.replace(replacement);
              hit[0] = true;
            } 
          }
        });
    return hit[0];
  }

  
  public static void addMessageCatch(CtMethod method, ClassPool pool, String responseVarName) throws NotFoundException, CannotCompileException {
    // responseVarName is appended after $, so passing "1" makes the code cast the first parameter,
    // $1, to XrMongoDBMessage.
    CtClass thrown = pool.get("java.lang.Exception");
    // The return null after rethrow meets Javassist's rule that a catch body end in return or
    // throw, and it only compiles in methods returning a reference type.
    method.addCatch("{  $e.getStackTrace();  " + MongoDBCollector.class
        .getName() + ".getInstance().registerOutMessage((" + XrMongoDBMessage.class
        .getName() + ")$" + responseVarName + ", $e);" + "  " + Rethrower.class
        .getName() + ".rethrow($e);" + "  return null;" + "}", thrown);
    // This insertAfter code runs on a normal return and registers the message with null; the catch
    // above registers the exception instead.
    method.insertAfter(MongoDBCollector.class
        .getName() + ".getInstance().registerOutMessage((" + XrMongoDBMessage.class
        .getName() + ")$" + responseVarName + ", null);");
  }

  
  // Moves the original body into a copy and calls it, registering the message on success and on failure
  public static void wrapMessageBody(CtMethod method, String responseVarName) throws CannotCompileException {
    // $$ forwards all original arguments to the copy. On success the one-argument
    // registerOutMessage overload is used rather than passing null.
    CtMethod copy = JavassistNames.copyMethod(method);
    
    method.setBody("{  " + XrMongoDBMessage.class
        .getName() + " __xr__msg = (" + XrMongoDBMessage.class
        .getName() + ") $" + responseVarName + ";" + "  Object result = null;" + "  try {" + "    result = " + copy
        
        .getName() + "($$);" + "  } catch (Exception e) {" + "    e.getStackTrace();" + "    " + MongoDBCollector.class
        .getName() + ".getInstance().registerOutMessage(__xr__msg, e);" + "    " + Rethrower.class
        .getName() + ".rethrow(e);" + "  }" + "  " + MongoDBCollector.class
        .getName() + ".getInstance().registerOutMessage(__xr__msg);" + "  return result;" + "}");
  }
}
