package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xrebel.bundled.org.objectweb.asm.commons.LocalVariablesSorter;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;

public abstract class AbstractMethodBoundariesAwareVisitor extends LocalVariablesSorter {
  
  public AbstractMethodBoundariesAwareVisitor(MethodVisitor mv, int access, String name) {
    super(458752, access, name, mv);
  }
  
  @Override
  public void visitInsn(int opcode) {
      switch(opcode) {
      // return and throw instructions
      case 172: // IRETURN
      case 174: // FRETURN
      case 176: // ARETURN
      case 173: // LRETURN
      case 175: // DRETURN
      case 177: // RETURN
      case 191: // ATHROW
        // The hook runs before the exit instruction is passed on, so code it emits executes before
        // the return or throw.
        onMethodExit(opcode);
        break;
      default:
        break;
      }
      super.visitInsn(opcode);
  }

  @Override
  public void visitCode() {
      super.visitCode();
      // Runs after super.visitCode, so entry code is emitted at the start of the body.
      onMethodEnter();
  }

    /**
     * Called before each 'return' or 'throw' instruction of the method, so it can be called
     * multiple times per method. onMethodEnd() gets called afterwards once the whole body is visited.
     * @param opcode
     */
  protected void onMethodExit(int opcode) { }

  /**
     * Method body entry point.
     */
  protected void onMethodEnter() { }

  /**
     * Called once after the whole method body has been visited.
     */
  protected void onMethodEnd() { }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
      // visitMaxs follows all instructions, so onMethodEnd sees the whole body and runs before the
      // maxs are passed on.
      onMethodEnd();

      super.visitMaxs(maxStack, maxLocals);
  }

}
