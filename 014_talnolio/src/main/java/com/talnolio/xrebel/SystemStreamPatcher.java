/*
 * Instruments the class's setOut and setErr so that the stream passed in is wrapped by
 * PrintStreamWrapper before the inner setOut0 or setErr0 call stores it. If either method cannot
 * be found or edited, a warning is logged and nothing is rethrown.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.logbook.PrintStreamWrapper;

public class SystemStreamPatcher extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("XrLogbook");

  private static final class PrintStreamEditor extends ExprEditor {

    /**
     * Called for each method call inside the edited body, and calls with other names are left
     * unchanged. $1 is reassigned to the wrapped stream, and $proceed($$) then makes the original
     * call with it.
     */
    public void edit(MethodCall m) throws CannotCompileException {
      if ("setOut0".equals(m.getMethodName())) {
        m.replace(
            "{"
                +
                "  $1 = " + PrintStreamWrapper.class.getName() + ".__xr_wrapOut($1);"
                +
                "  $_ = $proceed($$);"
                +
                "}"
        );
      } else if ("setErr0".equals(m.getMethodName())) {
        m.replace(
            "{"
                +
                "  $1 = " + PrintStreamWrapper.class.getName() + ".__xr_wrapErr($1);"
                +
                "  $_ = $proceed($$);"
                +
                "}"
        );
      }
    }

  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    try {
      // If setOut is edited but setErr then fails, setOut stays instrumented.
      ctClass.getDeclaredMethod("setOut").instrument(new PrintStreamEditor());
      ctClass.getDeclaredMethod("setErr").instrument(new PrintStreamEditor());
    } catch (Exception e) {
      log.warn("Unable to instrument java.lang.System", e);
    }
  }

}
