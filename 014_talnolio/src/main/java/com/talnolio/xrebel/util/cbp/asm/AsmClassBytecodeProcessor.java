package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.Platform;

/**
 * Runs the class bytes through a {@link ComputeClassReader} and a {@link ComputeClassWriter}
 * with the visitor made by <code>cvf</code> in between, so it can be easily reused in different CBPs.
 * It also takes care of logging exceptions in the right fashion.
 */
public class AsmClassBytecodeProcessor<T extends AsmClassBytecodeProcessor.ClassVisitorFactory> implements BytecodeProcessor {
  
  private static final ConsoleLogger consoleLog = ConsoleLoggerImpl.getInstance();

  final protected T cvf;

  public AsmClassBytecodeProcessor(T cvf) {
    this.cvf = cvf;
  }
  
  @Override
  public byte[] process(ClassLoader loader, String className, byte[] bytes) {
    try {
      // Frames are skipped on reading; for Java 7+ classes the writer recomputes them.
      ComputeClassReader cr = new ComputeClassReader(bytes, true, true);
      ClassWriter cw = ComputeClassWriter.create(loader, cr);
      cr.accept(cvf.make(cw, className));
      return cw.toByteArray();
    } catch (DoNotTransform ex) {
      return null;
    } catch (Throwable ex) {
      consoleLog.showError("Class '" + className + "' could not be processed by " + Platform.classIdentityString(getClass()), ex);
    }
    return null;
  }

  /**
   * Factory for {@link ClassVisitor}s.
   */
  public static interface ClassVisitorFactory {
    public ClassVisitor make (ClassVisitor cv, String className);
  }
}
