/*
 * Instruments the run() method of the class it is applied to, wrapping each call to
 * org.quartz.Job.execute so that the Quartz sinks open a request context before the job runs and
 * close it afterwards.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.quartz.QuartzSinks;

public class QuartzJobExecuteInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass implementingClass) throws CannotCompileException, NotFoundException {
    implementingClass.getDeclaredMethod("run", new CtClass[0]).instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Every other call inside run(), including execute on other types, is left as is.
        if (m.getClassName().equals("org.quartz.Job") && m.getMethodName().equals("execute")) {
          // The context variable starts null, so stop is still called, with null, if start itself
          // throws. Job and runtime exceptions are rethrown unchanged, and finally closes the
          // context on every path.
          m.replace(
            "{  " + RequestContext.class.getName() + " " + "__xr__ctx" + " = null;" +
            "  try {" +
            "    " + "__xr__ctx" + " = " + QuartzSinks.class.getName() + ".start($$);" +
            "    $_ = $proceed($$);" +
            "  } catch (org.quartz.JobExecutionException e) {" +
            "    e.getStackTrace();" +
            "    throw e;" +
            "  } catch (RuntimeException e) {" +
            "    e.getStackTrace();" +
            "    throw e;" +
            "  } finally {" +
            "   " + QuartzSinks.class.getName() + ".stop(" + "__xr__ctx" + ");" +
            "  }" +
            "}"
          );
        }
      }
    });
  }
}
