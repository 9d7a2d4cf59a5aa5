package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.exceptions.sdk.ExceptionRegistry;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;

/**
 * Hands the stack trace of a throwable to the {@link ExceptionRegistry} each time it is read
 * (getStackTrace, printStackTrace, serialization), so the throwable is registered with the active
 * request and the trace that is read is the registry's filtered one. The agent's patches call
 * getStackTrace() on the exceptions they catch for this.
 */
public class ThrowablePatcher extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Exceptions");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Any failure is logged and swallowed, so Throwable is still loaded, only without the hook.
    try {
      // insertAfter runs on every normal return. $0 is the throwable and $_ the array being
      // returned, so the registry's array replaces it for every reader of the trace.
      ctClass.getDeclaredMethod("getOurStackTrace").insertAfter(
          "$_ = " + ThrowablePatcher.class.getName() + ".__xr_registerException($0, $_);");
    } catch (Exception e) {
      log.warn("Unable to instrument java.lang.Throwable", e);
    }
  }

  /**
   * Called from code inserted into java.lang.Throwable. It must stay public and static, with this
   * name and signature, to match the inserted call. What it returns is the trace the reader sees.
   */
  public static StackTraceElement[] __xr_registerException(Throwable throwable, StackTraceElement[] stackTrace) {
    return XRebelInjector.getInstance(ExceptionRegistry.class).registerException(throwable, stackTrace);
  }
}
