/*
 * Wraps every call to org.quartz.Job.execute inside the target's no-argument run method with
 * QuartzSinks bookkeeping. start receives the same arguments as execute and returns a context. The
 * call then proceeds normally, and stop receives that context in a finally block, so it runs on
 * success and on failure. Exceptions are rethrown unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.quartz.QuartzSinks;

public class QuartzJobRunInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass target) throws CannotCompileException, NotFoundException {

    // A run method with no parameters must exist, or NotFoundException escapes process.
    target.getDeclaredMethod("run", new CtClass[0]).instrument( new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches only calls whose declared class is exactly org.quartz.Job.
        if (m.getClassName().equals("org.quartz.Job") && m.getMethodName().equals("execute")) {

          m.replace("{" +
            "  "+RequestContext.class.getName()+" "+"__xr__ctx"+" = null;" +
            "  try {" +
            "    "+"__xr__ctx"+" = " + QuartzSinks.class.getName() + ".start($$);" +
            "    $_ = $proceed($$);" +
            "  } catch (org.quartz.JobExecutionException e) {" +
            "    e.getStackTrace();" +
            "    throw e;" +
            "  } catch (RuntimeException e) {" +
            "    e.getStackTrace();" +
            "    throw e;" +
            "  } finally {" +
            "   "+QuartzSinks.class.getName()+".stop(" +"__xr__ctx"+");" +
            "  }" +
            "}");
        }
      }
    });
  }
}
