/*
 * Heads a chain of method visitors. initialize and forMethod are passed down to the next link
 * first. forMethod then returns a CodeSizeEvaluator that forwards every instruction to next while
 * counting method-call instructions. When a method's visit ends, its maximum code size and call
 * count go into the DebugContext's methodInfos map under the method key.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.commons.CodeSizeEvaluator;

public class MethodStatsVisitor implements MethodVisitorChain {

  private final MethodVisitor next;
  private DebugContext context;

  public MethodStatsVisitor(MethodVisitor next) {
    this.next = next;
  }

  @Override
  public MethodVisitorChain initialize(DebugContext context) {
    // next is declared as a MethodVisitor but is cast to MethodVisitorChain, so any non-null next
    // link must implement both types or a ClassCastException is thrown.
    if (next != null)
      ((MethodVisitorChain) next).initialize(context);
    this.context = context;
    return this;
  }

  @Override
  public MethodVisitor forMethod(String methodKey) {
    if (next != null)
      ((MethodVisitorChain) next).forMethod(methodKey);
    final String key = methodKey;
    return new CodeSizeEvaluator(next) {
      int count = 0;

      @Override
      public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        super.visitMethodInsn(opcode, owner, name, desc, itf);
        // One count per visitMethodInsn call, whatever the opcode. invokedynamic arrives through
        // visitInvokeDynamicInsn and is not counted.
        count++;
      }

      @Override
      public void visitEnd() {
        super.visitEnd();

        // context is set only by initialize, so forMethod must not be used before initialize has
        // run.
        MethodStats info = MethodStats.getOrCreate(key, context.methodInfos);
        info.setSize(getMaxSize());
        info.setCallCount(count);
      }
    };
  }

}
