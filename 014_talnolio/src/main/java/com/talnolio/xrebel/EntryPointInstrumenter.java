/*
 * Base for processors that wrap a method as a profiling entry point. instrumentMethod registers
 * the class, method name, source file and entry name to obtain a numeric id. It then moves the
 * original body into a copy and replaces the body with a start call, a call to the copy with the
 * same arguments, and a stop call.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.SdkBytecodeProcessor;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.sdk.CustomEntryPointContext;
import com.talnolio.xrebel.profilingconf.OptionalEntryPointName;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.JavassistNames;

public abstract class EntryPointInstrumenter extends SdkBytecodeProcessor {
  private final EntryPointInfos entryPointInfos;

  public EntryPointInstrumenter(EntryPointInfos entryPointInfos) {
    this.entryPointInfos = entryPointInfos;
  }

  protected void instrumentMethod(CtClass ctClass, CtMethod method, OptionalEntryPointName optionalEntryPointName, boolean isUserMethod) throws CannotCompileException {
    // A frozen class contributes no source file; null is registered instead.
    String sourceFile = ctClass.isFrozen() ? null : ctClass.getClassFile().getSourceFile();
    int id = this.entryPointInfos.register(new EntryPointInfos.EntryPointInfo(ctClass.getName(), method.getName(), sourceFile, optionalEntryPointName.entryPointName, isUserMethod));
    CtMethod original = JavassistNames.copyMethod(method);
    boolean returnsVoid;
    try {
      // If the return type cannot be resolved, the method is treated as non-void and the generated
      // body uses return.
      returnsVoid = (CtClass.voidType == method.getReturnType());
    } catch (NotFoundException e) {
      returnsVoid = false;
    }
    // finally makes stop run whether the copy returns or throws, so each start is paired with a
    // stop on the same context.
    method.setBody("{  " + RequestContext.class.getName() + " __xr__ctx = " + CustomEntryPointContext.class
            .getName() + ".start(" + id + ", " + ctClass
            .getName() + ".class);  try { " + (returnsVoid ?
            "    " + original.getName() + "($$);" :
            "    return " + original.getName() + "($$);") + "  } finally {" + "    " + CustomEntryPointContext.class.getName() + ".stop(__xr__ctx);  }}");
  }
}
