/*
 * Rewrites each eligible method so it calls a static push hook on entry and a static pop hook on
 * every exit, whether normal or through a thrown exception. It can also log the last source line
 * before each call. visit and visitSource record the simple name, dotted package and source file,
 * which each MethodTracingAdapter uses to register a MethodInfo. shouldInstrument decides
 * eligibility from the MethodStats map and per-class filters. inConstructor and skipLineNumbers
 * are overwritten on every visitMethod call and read by the adapter's constructor, so they hold
 * only for the current method.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Handle;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

import java.util.Map;
import java.util.Set;

/**
 * Instruments methods with push/pop hook calls around their bodies.
 */
public class MethodInstrumenter extends ClassVisitor {
  /**
   * Operand stack of the catch-all handler's frame: just the caught throwable.
   */
  private static final Object[] THROWABLE_STACK = {"java/lang/Throwable"};
  private final boolean hasFrames;
  private final Map<String, MethodStats> methodInfos;

  private String packageName;
  private String sourceFile;
  private String simpleName;
  private boolean inConstructor;
  boolean instrumentable = true;
  private boolean skipLineNumbers = false;

  private final InstrumentationConfig config;
  public final String pushDescriptor, popDescriptor, lineDescriptor;

  public MethodInstrumenter(
    ClassVisitor cv, InstrumentationConfig config, Map<String, MethodStats> methodInfos
  ) {
    super(Opcodes.ASM5, cv);
    hasFrames = OsDetector.isJavaAtLeast(1.7F);
    this.config = config;
    this.methodInfos = methodInfos;
    // With ownerClass "x/Info", push is (J)Lx/Info;, pop is (JLx/Info;)V and the line hook is
    // (Lx/Info;I)V.
    this.pushDescriptor = "(J)L" + config.ownerClass + ";";
    this.popDescriptor = "(JL" + config.ownerClass + ";)V";
    this.lineDescriptor = "(L" + config.ownerClass + ";I)V";
  }

  @Override
  public void visit(
    int access, int version, String name, String signature, String superName, String[] interfaces
  ) {
    cv.visit(access, version, name, signature, superName, interfaces);

    // For "com/foo/Bar", simpleName is "Bar" and the package is the dotted form of "com/foo". A
    // class without a slash gets a null package.
    int i = name.lastIndexOf('/');
    simpleName = (i > -1) ? name.substring(i + 1) : name;
    packageName = (i > -1) ? ClassNameUtil.toDottedName(name.substring(0, i)) : null;

    instrumentable = isInstrumentedClass(name);
  }

  // calibration classes get no line number logging
  private boolean isInstrumentedClass(final String className) {
    return !className.startsWith("com/talnolio/xrebel/sdk/traces/calibration/CompensationCalibration");
  }

  @Override
  public void visitSource(String file, String debug) {
    super.visitSource(file, debug);
    sourceFile = file;
  }

  @Override
  public MethodVisitor visitMethod(
    int access, String name, String desc, String signature, String[] exceptions
  ) {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

    inConstructor = name.equals("<init>");
    // Reset per method from the class verdict; fitsMethodLimit may still turn it on below.
    skipLineNumbers = !instrumentable;
    // shouldInstrument must run before the adapter's constructor reads skipLineNumbers, which the
    // && order guarantees. A null mv means the next visitor dropped the method, and nothing is
    // wrapped.
    if (null != mv && shouldInstrument(name, desc, access)) {
      mv = new MethodTracingAdapter(mv, access, name, desc);
    }

    return mv;
  }

  private boolean shouldInstrument(String name, String desc, int access) {
    String methodKey = name + desc;
    MethodStats methodStats = methodInfos.get(methodKey);

    // Keys look like "com.foo.Bar". With a null package, String.format yields "null.Bar".
    Set<String> methodFilters =
      this.config.classMethodFilters.get(String.format("%s.%s", packageName, simpleName));

    // A filter set accepts either the plain name, such as "run", or the full key, such as
    // "run()V".
    if (methodFilters != null && !methodFilters.contains(name) && !methodFilters.contains(methodKey))
      return false;

    // getFlagged is called without a null check, so the map must already hold an entry for every
    // method key. Methods flagged by the matching visitors are left alone.
    return
      !name.startsWith("__xr__") &&
      !methodStats.getFlagged() &&
      !(TraceInstrumentation.constructorInstrumentationUnsupported && inConstructor) &&
      !name.equals("<clinit>") &&
      !isBridge(access) &&
      !name.startsWith(("access$")) &&
      fitsMethodLimit(methodStats);
  }

  private boolean isBridge(int access) {
    return (access & Opcodes.ACC_BRIDGE) != 0;
  }

  private boolean fitsMethodLimit(MethodStats methodInfo) {
    // For example, size 65000 gives 65022, which is within 0xfffe (65534), so the method is
    // instrumented. A call count of 50 adds 550, giving 65572, so its line logging is skipped.
    // Size 65520 gives 65542, so the method is not instrumented.
    int len = 22 + methodInfo.getSize();

    if (len > 0xfffe) return false;

    int inc = 11 * methodInfo.getCallCount();
    if (len + inc > 0xfffe) skipLineNumbers = true;

    return true;
  }


  final class MethodTracingAdapter extends ReturnAwareMethodVisitor {
    /**
     * Taken from the shared TraceInstrumentation.idCounter, one id per adapter; the same id is
     * passed to push, pop and the registry.
     */
    final long methodId = TraceInstrumentation.idCounter.getAndIncrement();
    private Label startLabel = new Label();
    /**
     * Slot holding push's return value; it stays -1 until visitCode allocates it.
     */
    private int infoLocal = -1;
    private boolean inInjectedCode = false;
    final MethodInfo methodInfo;

    private MethodTracingAdapter(MethodVisitor mv, int access, String name, String desc) {
      super(mv, access, desc);

      // Replacing this.mv routes everything the adapter emits, injected hook calls included,
      // through the line adapter. inInjectedCode keeps pop calls from triggering a line log.
      if (config.computeFrames && !skipLineNumbers) {
        this.mv = new LineNumberAdapter(this.mv);
      }

      this.methodInfo =
        config.registry.createMethodInfo(methodId, packageName, simpleName, name, sourceFile);
    }

    @Override
    public void visitCode() {
      super.visitCode();

      // The long id goes onto the stack, push consumes it and returns an ownerClass value, which
      // is stored in a new local.
      mv.visitLdcInsn(methodId);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, config.hookOwner, "push", pushDescriptor);
      infoLocal = newLocal(Type.getObjectType(config.ownerClass));
      mv.visitVarInsn(Opcodes.ASTORE, infoLocal);
      // The protected range starts only after the store, so the handler covers the body but not
      // the push call.
      mv.visitLabel(startLabel);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // Leaves stack headroom for the injected long id and info reference.
      super.visitMaxs(maxStack + 4, maxLocals);
    }

    @Override
    protected void onMaxsStart() {
      Label catchLabel = new Label();

      // When hasFrames is set, the handler gets an explicit frame with no locals and the throwable
      // on the stack.
      if(hasFrames) {
        Object[] locals = new Object[0];
        super.visitFrame(Opcodes.F_NEW, locals.length, locals, THROWABLE_STACK.length, THROWABLE_STACK);
      }

      mv.visitLabel(catchLabel);
      // A null type catches every throwable raised between startLabel and the handler itself.
      mv.visitTryCatchBlock(startLabel, catchLabel, catchLabel, null);

      // pop returns void, so the caught throwable is still on the stack for ATHROW to rethrow.
      emitPop();
      mv.visitInsn(Opcodes.ATHROW);
    }

    @Override
    protected void onReturnInsn(int opcode) {
      if (opcode != Opcodes.ATHROW) {
        // Do not emit a call to pop() if this is a plain 'throw' instruction.
        // The catch-all handler emitted in onMaxsStart() pops in that case.
        emitPop();
      }
    }

    private void emitPop() {
      // Raised only while pop's instructions are emitted, so LineNumberAdapter skips its line log
      // before the pop call.
      inInjectedCode = true;
      mv.visitLdcInsn(methodId);
      mv.visitVarInsn(Opcodes.ALOAD, infoLocal);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, config.hookOwner, "pop", popDescriptor);
      inInjectedCode = false;
    }

    private class LineNumberAdapter extends MethodVisitor {
      /**
       * -1 means no line is pending.
       */
      int lastLine = -1;

      LineNumberAdapter(MethodVisitor parent) {
        super(Opcodes.ASM5, parent);
      }

      @Override
      public void visitLineNumber(int line, Label start) {
        super.visitLineNumber(line, start);
        lastLine = line;
      }

      private void emitLineLog() {
        // Logs the last seen line once, but not while injected code is being emitted.
        if (!inInjectedCode && lastLine != -1) {
          // Calls the static logLineNumber on ownerClass with the info local and the line. The
          // reset below makes each line log once, until a new line number is seen.
          mv.visitVarInsn(Opcodes.ALOAD, infoLocal);
          mv.visitLdcInsn(lastLine);
          mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            config.ownerClass,
            "logLineNumber",
            lineDescriptor,
            false
          );
          lastLine = -1;
        }
      }

      @Override
      public void visitMethodInsn(
        int opcode, String owner, String name, String desc, boolean itf
      ) {
        // The pending line is logged just before each method call or invokedynamic.
        emitLineLog();
        super.visitMethodInsn(opcode, owner, name, desc, itf);
      }

      @Override
      public void visitInvokeDynamicInsn(
        String name, String desc, Handle bsm, Object... bsmArgs
      ) {
        emitLineLog();
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        // Room for the reference and int pushed by the line log.
        super.visitMaxs(maxStack + 2, maxLocals);
      }
    }
  }

}
