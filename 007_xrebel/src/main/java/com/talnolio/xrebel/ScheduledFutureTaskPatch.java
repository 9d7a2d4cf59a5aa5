package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.scheduler.XrScheduledFutureTask;

/**
 * Patches ScheduledFutureTask to expose its task, period and initial delay, and to run inside a
 * scheduler context.
 */
public class ScheduledFutureTaskPatch extends AbstractBytecodeTransformer {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // take a reference to the task that we're running and to its initial delay
    clazz.addField(CtField.make("private Object __xr__task;", clazz));
    // ScheduledThreadPoolPatch may already have added this field, which would raise
    // DuplicateMemberException. Both patches must declare the field with the same type.
    try {
      clazz.addField(CtField.make("public long __xr__initialDelay;", clazz));
    } catch (DuplicateMemberException dme) {
      // initial delay field already exists from the other instrumentation
    }

    // add accessors
    clazz.addMethod(CtMethod.make("public Object __xr__unwrap() {  return __xr__task;}", clazz));
    // Depends on the target class declaring a field named period.
    clazz.addMethod(CtMethod.make("public long __xr__getPeriod() {  return period;}", clazz));
    clazz.addMethod(CtMethod.make("public long __xr__getInitialDelay() {  return __xr__initialDelay;}", clazz));

    clazz.addInterface(pool.getCtClass(XrScheduledFutureTask.class.getName()));

    // wrap the run method
    CtMethod m = clazz.getDeclaredMethod("run");
    // The original body is kept as a copy and called from the new body, so the finally block runs
    // stop even when the task throws.
    CtMethod wrapped = JavassistNames.copyMethod(m);

    pool.importPackage("com.talnolio.xrebel.sdk.scheduler");
    pool.importPackage("com.talnolio.xrebel.sdk.collectors");
    m.setBody("{"
              + "  RequestContext __xr__ctx = SchedulerContext.start($0);"
              + "  try { " + wrapped.getName() + "($$);"
              + "  } finally {"
              + "    SchedulerContext.stop(__xr__ctx);"
              + "  }"
              + "}");

    // Grab all constructors and put the task into the __xr__task
    for (CtConstructor constructor : clazz.getConstructors()) {
      // Assumes that any constructor with at least two parameters takes the task as its second
      // one. The instanceof check leaves the field null otherwise.
      if (constructor.getParameterTypes().length >= 2) {
        constructor.insertAfter("if($2 instanceof java.util.concurrent.Callable || $2 instanceof java.lang.Runnable) {"
                                + "  __xr__task = $2;"
                                + "}");
      }
    }
  }
}
