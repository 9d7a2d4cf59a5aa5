/*
 * Base for a chain of method visitors that each decide whether a method's bytecode meets their own
 * rule. Every visit call first forwards to the next visitor, then logs when debugging is on, then
 * passes an event array to checkEvent. initialize must run before any event, and forMethod before
 * each method. At visitEnd, each visitor that still matches flags the method's shared MethodStats.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.Handle;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;

abstract class MatchingMethodVisitor extends MethodVisitor implements MethodVisitorChain {
  /**
   * Prefixes every debug line, so the log shows which visitor in the chain saw the event.
   */
  protected final String visitorName = getClass().getSimpleName();

  /**
   * Read by logging and by visitEnd, so it must be set before any event arrives.
   */
  protected DebugContext context;

  /**
   * Starts true and is cleared by subclass checkEvent code. Only forMethod sets it back, which
   * lets one instance be reused method after method.
   */
  protected boolean matches = true;
  protected String methodKey;

  protected MatchingMethodVisitor(MatchingMethodVisitor next) {
    super(Opcodes.ASM9, next);
  }

  @Override
  public MethodVisitorChain initialize(DebugContext context) {
    // Initializes the rest of the chain first so all visitors share one context. The cast holds
    // because the constructor accepts only a MatchingMethodVisitor as next.
    if (null != mv) ((MethodVisitorChain) mv).initialize(context);

    this.context = context;
    return this;
  }

  @Override
  public MethodVisitor forMethod(String methodKey) {
    if (null != mv) ((MethodVisitorChain) mv).forMethod(methodKey);

    this.methodKey = methodKey;
    matches = true;
    return this;
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // Forwarding comes before checking, so the next visitor sees every event even after this one
    // stops matching. visitFrame is the one event that is not logged.
    super.visitFrame(type, nLocal, local, nStack, stack);
    checkEvent(new Object[]{"visitFrame"});
  }

  private void logEvent(String eventName) {
    if (context.enabled) context.logger.debug(visitorName + ": " + eventName);
  }

  private void logEventCode(String eventName, int code) {
    if (context.enabled) context.logger.debug(visitorName + ": " + eventName + " " + code);
  }

  /**
   * The first element is the event name, followed by the opcode where the event has one.
   */
  protected abstract void checkEvent(Object... argsName);

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);
    logEventCode("visitInsn", opcode);
    checkEvent(new Object[]{"visitInsn", opcode});
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);
    logEventCode("visitIntInsn", opcode);
    checkEvent(new Object[]{"visitIntInsn", opcode});
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    super.visitVarInsn(opcode, var);
    logEventCode("visitVarInsn", opcode);
    checkEvent(new Object[]{"visitVarInsn", opcode});
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, type);
    logEventCode("visitTypeInsn", opcode);
    checkEvent(new Object[]{"visitTypeInsn", opcode});
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    super.visitFieldInsn(opcode, owner, name, desc);
    logEventCode("visitFieldInsn", opcode);
    checkEvent(new Object[]{"visitFieldInsn", opcode});
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isIntf) {
    super.visitMethodInsn(opcode, owner, name, desc, isIntf);
    logEventCode("visitMethodInsn", opcode);
    // This is the only three-element event: the called method's name sits at index 2, where
    // SimpleMethodFilter reads it.
    checkEvent("visitMethodInsn", opcode, name);
  }

  @Override
  public void visitInvokeDynamicInsn(
    String name, String desc, Handle bsm, Object... bsmArgs
  ) {
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    logEvent("visitInvokeDynamicInsn");
    checkEvent(new Object[]{"visitInvokeDynamicInsn"});
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    logEventCode("visitJumpInsn", opcode);
    checkEvent(new Object[]{"visitJumpInsn", opcode});
  }

  @Override
  public void visitLdcInsn(Object cst) {
    super.visitLdcInsn(cst);
    logEvent("visitLdcInsn");
    checkEvent(new Object[]{"visitLdcInsn"});
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    super.visitIincInsn(var, increment);
    logEvent("visitIincInsn");
    checkEvent(new Object[]{"visitIincInsn"});
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    super.visitTableSwitchInsn(min, max, dflt, labels);
    logEvent("visitTableSwitchInsn");
    checkEvent(new Object[]{"visitTableSwitchInsn"});
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);
    logEvent("visitLookupSwitchInsn");
    checkEvent(new Object[]{"visitLookupSwitchInsn"});
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    super.visitMultiANewArrayInsn(desc, dims);
    logEvent("visitMultiANewArrayInsn");
    checkEvent(new Object[]{"visitMultiANewArrayInsn"});
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type);
    logEvent("visitTryCatchBlock");
    checkEvent(new Object[]{"visitTryCatchBlock"});
  }

  @Override
  public void visitEnd() {
    // Because super runs first, visitors further down the chain record their verdicts before this
    // one.
    super.visitEnd();

    // Stats are fetched or created for every visited method, matching or not. This code only ever
    // sets the flag, so one matching visitor in the chain is enough to flag a method.
    MethodStats mi = MethodStats.getOrCreate(methodKey, context.methodInfos);
    if (matches) {
      mi.setFlagged(true);
      logEvent("matches: " + methodKey);
    }
  }

}
