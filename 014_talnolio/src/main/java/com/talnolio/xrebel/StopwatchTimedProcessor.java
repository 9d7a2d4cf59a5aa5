/*
 * Javassist processor that times a request object from creation to completion. Every declared
 * constructor starts a new Stopwatch, and setFinalResult or setFinalException stops it and stores
 * the resulting TimeMeasurement. Added methods, declared by XrTimedRequest, expose that time and
 * the statement field. If neither completion method has run, the time getter stops the stopwatch
 * itself.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cassandra.sdk.XrTimedRequest;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class StopwatchTimedProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // import package or otherwise 'new Stopwatch()' is no good
    cp.importPackage(Stopwatch.class.getPackage().getName());

    CtField stopWatchField = CtField.make("private Stopwatch __xr__stopwatch;", clazz);
    clazz.addField(stopWatchField);

    // TimeMeasurement is also unqualified and compiles only if its package is imported into cp.
    CtField timeMeasurementField = CtField.make("private TimeMeasurement __xr__time;", clazz);
    clazz.addField(timeMeasurementField);

    // inject code which starts the stopwatch
    CtConstructor[] constructors = clazz.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Added at the end of each constructor body; when one constructor delegates to another
      // through this(...), both run the line, so the outer one's stopwatch replaces the inner
      // one's.
      constructor.insertAfter("__xr__stopwatch = new Stopwatch();");
    }

    // query code which force stops the stopwatch
    String injectedCode = "__xr__time = __xr__stopwatch.stop();";

    // Stops lazily: while __xr__time is null the getter stops the stopwatch and stores the result,
    // so later calls return that same measurement.
    CtMethod timeGetterMethod = CtMethod.make (
    		"public TimeMeasurement __xr__getTime() {" + 
            "   if (__xr__time == null) {" +
            "    " + injectedCode + 
    		"  }" +
    		"  return __xr__time; } " , clazz);
    clazz.addMethod(timeGetterMethod);

    // statement accessor
    CtMethod statementGetterMethod = CtMethod.make (
    		"public Object __xr__getStatement() {" +
            "   return statement; } " , clazz);
    clazz.addMethod(statementGetterMethod);

    // declare interfaces
    clazz.addInterface(cp.get(XrTimedRequest.class.getName()));

    // set final result
    final CtMethod setFinalResultMethod = clazz.getDeclaredMethod("setFinalResult");
    // Runs on entry to every call, so each call stops again and overwrites __xr__time.
    setFinalResultMethod.insertBefore(injectedCode);

    // set final exception
    final CtMethod setFinalExceptionMethod = clazz.getDeclaredMethod("setFinalException");
    setFinalExceptionMethod.insertBefore(injectedCode);
  }

}
