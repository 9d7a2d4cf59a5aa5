/*
 * Javassist processor that makes scheduleAtFixedRate and scheduleWithFixedDelay record each new
 * task's initial delay, in nanoseconds, on the task object. It first adds the public
 * __xr__initialDelay field to ScheduledThreadPoolExecutor$ScheduledFutureTask, tolerating it
 * already being there, and then rewrites both methods. The delay and unit arguments are saved into
 * added locals at entry, and each construction of that task class inside the method is replaced by
 * one that also sets the field.
 */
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
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import java.util.Arrays;

public class ScheduledThreadPoolExecutorInstrumenter extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // the field may already exist
    try {
      CtClass runnableType = pool.get("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask");
      runnableType.addField(CtField.make("public long __xr__initialDelay;", runnableType));
    } catch (DuplicateMemberException ex) {
      // Ignore
    }
    pool.importPackage("java.util.concurrent");
    for (String name: Arrays.asList("scheduleAtFixedRate", "scheduleWithFixedDelay")) {
      addDelayCapture(pool, ctClass.getDeclaredMethod(name));
    }
  }

  //Extract the delay and timeunit from args "$2, $4"
  private void addDelayCapture(final ClassPool pool, CtMethod method) throws CannotCompileException, NotFoundException {
    method.addLocalVariable("__xr__tempDelay", pool.get(Long.TYPE.getName()));
    method.addLocalVariable("__xr__timeunit", pool.get("java.util.concurrent.TimeUnit"));
    // Both methods take (command, initialDelay, period or delay, unit), so $2 is the initial delay
    // and $4 its unit; for example 5 with TimeUnit.SECONDS later stores 5,000,000,000.
    method.insertBefore(
        "{" +
        "  __xr__tempDelay = $2;" +
        "  __xr__timeunit = $4;" +
        "}");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr ne) throws CannotCompileException {
        if (ne.getClassName().equals("java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask")) {
          // $proceed($$) runs the original constructor call with its original arguments, and
          // assigning $_ makes the new object the expression's value, so the method still gets the
          // same task.
          ne.replace("{" +
              "  java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask __xr__futureTask = $proceed($$);" +
              "  __xr__futureTask.__xr__initialDelay = __xr__timeunit.toNanos(__xr__tempDelay);" +
              "  $_ = __xr__futureTask;" +
              "}");
        }
      }
    });
  }
}
