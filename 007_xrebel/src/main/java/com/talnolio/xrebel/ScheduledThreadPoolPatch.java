package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

import java.util.Arrays;

public class ScheduledThreadPoolPatch extends AbstractBytecodeTransformer {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // store the initial delay on the scheduled future task
    try {
      // Adds the field that ScheduledFutureTaskPatch reads. Whichever patch runs first adds it,
      // and the other catches the duplicate.
      CtClass futureTaskClass = pool.get("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask");
      futureTaskClass.addField(CtField.make("public long __xr__initialDelay;", futureTaskClass));
    } catch (DuplicateMemberException dme) {
      // field already added by the other instrumentation
    }

    // Lets inserted code name java.util.concurrent types unqualified.
    pool.importPackage("java.util.concurrent");

    // getDeclaredMethod throws NotFoundException if either method is missing, which aborts the
    // patch.
    for (String method : Arrays.asList("scheduleAtFixedRate", "scheduleWithFixedDelay")) {
      CtMethod m = clazz.getDeclaredMethod(method);
      instrumentDelayCapture(pool, m);
    }
  }

  /**
   * Captures the delay and time unit arguments of the scheduling method and stores the delay, in
   * nanoseconds, on each ScheduledFutureTask it creates.
   */
  private void instrumentDelayCapture(ClassPool pool, CtMethod m) throws CannotCompileException, NotFoundException {
    // set the temp variables to capture the delay and timeunit
    m.addLocalVariable("__xr__tempDelay", pool.get(long.class.getName()));
    m.addLocalVariable("__xr__timeunit", pool.get("java.util.concurrent.TimeUnit"));
    // Assumes argument 2 is the long initial delay and argument 4 is the TimeUnit, as in (command,
    // initialDelay, period, unit).
    m.insertBefore("{"
                   + "  __xr__tempDelay = $2;"
                   + "  __xr__timeunit = $4;"
                   + "}");

    // Set the captured initial delay on the created ScheduledFutureTask
    ExprEditor ve = new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Only constructions of ScheduledFutureTask inside the method are rewritten. Other new
        // expressions are left as they are.
        if (e.getClassName().equals("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask")) {
          e.replace("{"
                    + "  java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask __xr__futureTask = $proceed($$);"
                    + "  __xr__futureTask.__xr__initialDelay = __xr__timeunit.toNanos(__xr__tempDelay);"
                    + "  $_ = __xr__futureTask;"
                    + "}");

        }
      }
    };
    m.instrument(ve);
  }
}
