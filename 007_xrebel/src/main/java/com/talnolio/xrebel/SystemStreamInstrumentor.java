/*
 * Rewrites the bytecode of the class it is given, which the warning text names as
 * java.lang.System, so that setOut and setErr wrap each new stream through PrintStreamWrapper
 * before storing it. process instruments each method with its own editor. The editor replaces
 * inner calls to the stream setters with code that swaps in the wrapped argument and then makes
 * the original call. Any exception is logged as a warning instead of being thrown.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtBehavior;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.logbook.PrintStreamWrapper;

/**
 * Wraps the streams passed to System.setOut and System.setErr.
 */
public class SystemStreamInstrumentor extends AbstractBytecodeTransformer {

  private static final Logger logger = LoggerFactory.getLogger("XrLogbook");

  // Wraps the stream argument before it reaches the underlying setter.
  private static final class StreamRedirectEditor extends ExprEditor {

    /**
     * Chooses the out or err wrapper for setFieldImpl, whose name alone does not say which stream
     * it sets.
     */
    private final boolean wrapOut;

    private StreamRedirectEditor(boolean wrapOut) {
      this.wrapOut = wrapOut;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if ("setOut0".equals(m.getMethodName())) {
        // In Javassist source, $1 is the call's first argument, $proceed($$) makes the original
        // call with the possibly changed arguments, and $_ receives its result.
        m.replace("{"
          + "  $1 = " + PrintStreamWrapper.class.getName() + ".__xr_wrapOut($1);"
          + "  $_ = $proceed($$);"
          + "}"
        );
      } else if ("setErr0".equals(m.getMethodName())) {
        m.replace("{"
          + "  $1 = " + PrintStreamWrapper.class.getName() + ".__xr_wrapErr($1);"
          + "  $_ = $proceed($$);"
          + "}"
        );
      } else if ("setFieldImpl".equals(m.getMethodName()) && this.wrapOut) {
        // For setFieldImpl the stream is the second argument, hence $2.
        m.replace("{"
          + "  $2 = " + PrintStreamWrapper.class.getName() + ".__xr_wrapOut($2);"
          + "  $_ = $proceed($$);"
          + "}"
        );
      } else if ("setFieldImpl".equals(m.getMethodName()) && !this.wrapOut) {
        m.replace("{"
          + "  $2 = " + PrintStreamWrapper.class.getName() + ".__xr_wrapErr($2);"
          + "  $_ = $proceed($$);"
          + "}"
        );
      }
    }
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      CtBehavior setOut = cc.getDeclaredMethod("setOut");
      setOut.instrument(new StreamRedirectEditor(true));

      CtBehavior setErr = cc.getDeclaredMethod("setErr");
      setErr.instrument(new StreamRedirectEditor(false));
    } catch (Exception e) {
      logger.warn("Unable to instrument java.lang.System", e);
    }
  }

}
