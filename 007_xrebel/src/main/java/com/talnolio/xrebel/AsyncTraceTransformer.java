/*
 * Rewrites loaded classes with ASM so that instance methods named run and get report to the async
 * tracking registries. The JVM hands class bytes to transform, which passes them to the inherited
 * process. The factory then wraps each class in a visitor that refuses blacklisted classes and
 * interfaces by throwing DoNotTransform, and wraps the qualifying methods. A run method registers
 * its receiver with FuturesRegistry on entry and removes it on every normal return and on any
 * thrown exception. A get method calls AsyncSinks.attachAsyncTrace with its receiver on exit,
 * whether it returns or throws.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.sdk.async.AsyncSinks;
import com.talnolio.xrebel.sdk.async.FuturesRegistry;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class AsyncTraceTransformer
  extends VisitorBytecodeProcessor<AsyncTraceTransformer.TraceVisitorFactory>
  implements Opcodes, ClassFileTransformer
{
  /**
   * Internal, slash-separated class names used as owners of the emitted INVOKESTATIC instructions.
   */
  public static final String asyncSinksName = Type.getInternalName(AsyncSinks.class);
  
  public static final String futuresRegistryName = Type.getInternalName(FuturesRegistry.class);

  public AsyncTraceTransformer()
  {
    super(new TraceVisitorFactory());
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingReDefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
    throws IllegalClassFormatException
  {
    // The class being redefined and the protection domain are ignored; only the loader, name and
    // bytes reach the processor.
    return process(loader, className, classfileBuffer);
  }
  
  protected static class TraceVisitorFactory
    implements VisitorBytecodeProcessor.ClassVisitorFactory
  {
    protected TraceVisitorFactory() {}
    
    private void checkBlacklist(String className)
    {
      if (ClassNameFilter.DEFAULT.matches(className)) {
        // Raised while the class header is visited, before any method of the class is reached.
        throw new DoNotTransform("Skipping blacklisted class " + className);
      }
    }
    
    @Override
    public ClassVisitor create(ClassVisitor visitor, String className)
    {
      // 327680 is the ASM5 API level; the factory is handed on so the class visitor can run its
      // blacklist check.
      return new AsyncTraceTransformer.AsyncTraceClassVisitor(327680, visitor, this);
    }
  }

  private static class AsyncTraceClassVisitor
    extends ClassVisitor
  {
    final AsyncTraceTransformer.TraceVisitorFactory factory;

    AsyncTraceClassVisitor(int api, ClassVisitor cv, AsyncTraceTransformer.TraceVisitorFactory factory)
    {
      super(api, cv);
      this.factory = factory;
    }
    
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
      factory.checkBlacklist(name);
      // 0x200 is ACC_INTERFACE, so an interface is refused before its header is forwarded
      // downstream.
      if ((access & 0x200) == 512) {
        throw new DoNotTransform("Skipping interface " + name);
      }
      super.visit(version, access, name, signature, superName, interfaces);
    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
    {
      // The downstream visitor is asked first; a null result means it dropped the method, so there
      // is nothing to wrap.
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      if (mv != null) {
        mv = wrapMethod(access, name, desc, mv);
      }
      return mv;
    }
    
    private MethodVisitor wrapMethod(int access, String name, String desc, MethodVisitor mv) {
      // bridge, static and synthetic methods are left untouched
      if (((access & 0x40) == 64) || ((access & 0x8) == 8) || ((access & 0x1000) == 4096))
      {
        // Static methods have no receiver in local 0, which both wrappers load with ALOAD 0.
        return mv;
      }
      
      // Matching is by name only, so every get or run with any descriptor is wrapped.
      if ("get".equals(name)) {
        mv = wrapGetMethod(access, desc, mv);
      } else if ("run".equals(name)) {
        mv = wrapRunMethod(access, desc, mv);
      }
      return mv;
    }
    
    private ReturnAwareMethodVisitor wrapRunMethod(int access, String desc, MethodVisitor mv)
    {
      return new ReturnAwareMethodVisitor(mv, access, desc)
      {
        Label startLabel = new Label();
        
        @Override
        protected void onCodeStart()
        {
          // ALOAD 0 then INVOKESTATIC FuturesRegistry.set registers the receiver as the current
          // future before any original instruction runs.
          mv.visitVarInsn(25, 0);
          mv.visitMethodInsn(184, AsyncTraceTransformer.futuresRegistryName, "set", "(Ljava/util/concurrent/Future;)V", false);
          // Opens the range guarded by the handler added in onMaxsStart; the set call sits before
          // it, outside the guarded code.
          mv.visitLabel(startLabel);
        }
        
        @Override
        protected void onMaxsStart() {
          // catch-all handler that removes the future and rethrows
          Label recover = new Label();
          mv.visitLabel(recover);
          // A null type makes this a catch-all over startLabel to recover; the exception stays on
          // the stack while remove is called, then ATHROW (191) rethrows it.
          mv.visitTryCatchBlock(startLabel, recover, recover, null);
          removeFuture();
          mv.visitInsn(191);
        }
        
        @Override
        protected void onReturnInsn(int opcode)
        {
          // ATHROW is skipped because a throw inside the guarded range already reaches the
          // handler, which removes the future; doing it here too would call remove twice.
          if (opcode != 191) {
            removeFuture();
          }
        }
        
        private void removeFuture() {
          mv.visitMethodInsn(184, AsyncTraceTransformer.futuresRegistryName, "remove", "()V", false);
        }
        
        @Override
        public void visitMaxs(int maxStack, int maxLocals)
        {
          // Extra stack and local slots leave room for the instructions injected around the
          // original body.
          super.visitMaxs(maxStack + 5, maxLocals + 2);
        }
      };
    }
    
    private ReturnAwareMethodVisitor wrapGetMethod(int access, String desc, MethodVisitor mv) {
      return new ReturnAwareMethodVisitor(mv, access, desc)
      {
        Label startLabel = new Label();
        
        @Override
        protected void onCodeStart()
        {
          // Unlike run, nothing is emitted on entry; the label only opens the guarded range.
          mv.visitLabel(startLabel);
        }
        
        @Override
        protected void onMaxsStart() {
          // catch-all handler that attaches the trace and rethrows
          Label recover = new Label();
          mv.visitLabel(recover);
          mv.visitTryCatchBlock(startLabel, recover, recover, null);
          attachTrace();
          mv.visitInsn(191);
        }
        
        @Override
        protected void onReturnInsn(int opcode)
        {
          if (opcode != 191) {
            // Each normal return attaches the trace with the receiver; throws are left to the
            // handler, so the call happens once per exit.
            attachTrace();
          }
        }
        
        private void attachTrace() {
          mv.visitVarInsn(25, 0);
          mv.visitMethodInsn(184, AsyncTraceTransformer.asyncSinksName, "attachAsyncTrace", "(Ljava/lang/Object;)V", false);
        }
        
        @Override
        public void visitMaxs(int maxStack, int maxLocals)
        {
          super.visitMaxs(maxStack + 5, maxLocals + 2);
        }
      };
    }
  }
}
