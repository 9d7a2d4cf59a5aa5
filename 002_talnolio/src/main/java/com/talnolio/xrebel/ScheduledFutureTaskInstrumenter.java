/*
 * Javassist processor that rewrites a scheduled future task class so that every run is wrapped in
 * a scheduler context and the task exposes, through XrScheduledFutureTask, its wrapped work, its
 * period and its initial delay. It adds the __xr__task field, set by each constructor with at
 * least two parameters when the second is a Callable or Runnable. It also adds __xr__initialDelay,
 * tolerating it already being there, since ScheduledThreadPoolExecutorInstrumenter adds and
 * assigns the same field. The original run body moves into a copy that the new run calls between
 * SchedulerContext.start and stop.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.scheduler.XrScheduledFutureTask;

public class ScheduledFutureTaskInstrumenter extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private Object __xr__task;", ctClass));
    // the field may already exist
    try {
      ctClass.addField(CtField.make("public long __xr__initialDelay;", ctClass));
    } catch (DuplicateMemberException ex) {
      // Ignore
    }
    ctClass.addMethod(CtMethod.make("public Object __xr__unwrap() {" +
      "  return __xr__task;" +
      "}", ctClass));
    // This reads the class's existing period field, so a processed class without one makes
    // compilation fail with CannotCompileException.
    ctClass.addMethod(CtMethod.make("public long __xr__getPeriod() {" +
      "  return period;" +
      "}", ctClass));
    ctClass.addMethod(CtMethod.make("public long __xr__getInitialDelay() {" +
      "  return __xr__initialDelay;" +
      "}", ctClass));
    ctClass.addInterface(pool.getCtClass(XrScheduledFutureTask.class.getName()));
    final CtMethod del = ctClass.getDeclaredMethod("run");
    CtMethod copy = JavassistNames.copyMethod(del);
    pool.importPackage("com.talnolio.xrebel.sdk.scheduler");
    pool.importPackage("com.talnolio.xrebel.sdk.collectors");
    // $0 is this and $$ passes all of run's arguments to the copied body; the finally block stops
    // the context even when the original body throws.
    del.setBody("{" +
      "  RequestContext __xr__ctx = SchedulerContext.start($0);" +
      "  try { " + copy.getName() + "($$);" +
      "  } finally {"+
      "    SchedulerContext.stop(__xr__ctx);"+
      "  }"+
      "}");
    CtConstructor[] constructors = ctClass.getConstructors();
    for (CtConstructor ctConstructor : constructors) {
      CtClass[] params = ctConstructor.getParameterTypes();
      if (params.length >= 2) {
        ctConstructor.insertAfter(
          "if($2 instanceof java.util.concurrent.Callable || $2 instanceof java.lang.Runnable) {"+
          "  __xr__task = $2;"+
          "}");
      }
    }
  }
}
