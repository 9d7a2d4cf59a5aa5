/*
 * Records constant values that a JSP-derived class passes to setter-like calls, storing each as a
 * named parameter on the JSP location of the calling method. Only classes the path resolver maps
 * to a location are touched. visit resolves the class location and turns off line logging in a
 * downstream InstrumentingClassVisitor. visitSource may remap that location through the debug
 * attribute. visitMethod resolves a per-method location, registers it with the trace registry, and
 * adds the constant-tracking wrapper only when that location is a different object from the class
 * one. The wrapper keeps a short window of recent constants, which a recorded setter clears.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;

import com.talnolio.xrebel.traces.JspMethodInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/*
 * Tracks constant arguments passed to setter methods and records them
 * in the trace scope of the visited method.
 */
public class ConstantSetterVisitor extends ClassVisitor {

  /**
   * Shared context; its trace registry receives a JspMethodInfo for each traced method of a
   * JSP-resolved class.
   */
  private final InstrumentationContext traceVisitorFactory;
  private final JspPathResolver scopeTracker = new JspPathResolver();

  /**
   * Null when the class does not resolve to a JSP location, in which case every callback below
   * only forwards.
   */
  private JspLocation currentScope;

  public ConstantSetterVisitor(ClassVisitor cv, InstrumentationContext traceVisitorFactory) {
    super(589824, cv);
    this.traceVisitorFactory = traceVisitorFactory;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    currentScope = scopeTracker.resolve(name);
    if (currentScope != null && cv instanceof InstrumentingClassVisitor) {
      ((InstrumentingClassVisitor) cv).logLines = false;
    }
  }

  @Override
  public void visitSource(String source, String debug) {
    super.visitSource(source, debug);
    // ASM passes the SourceDebugExtension attribute as debug; without one, the location from visit
    // stays in use.
    if (currentScope != null && debug != null) {
      currentScope = scopeTracker.applyIncludeMapping(currentScope, debug);
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The downstream visitor is created first, so the tracking wrapper sits in front of it and
    // forwards each instruction before inspecting it.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    if (currentScope != null && mv instanceof MethodTracingVisitor) {
      JspLocation methodScope = scopeTracker.resolveJspMethod(currentScope, name);
      MethodTracingVisitor tracingVisitor = ((MethodTracingVisitor) mv);
      // Identity decides: if resolveJspMethod hands back the class location itself, the method
      // gets no location of its own and no constant tracking.
      if (currentScope != methodScope) { // Use ==, not .equals()
        mv = new ConstantTrackingMethodVisitor(mv, methodScope);
      }
      // Registration happens whether or not the wrapper was added, keyed by the tracing visitor's
      // id.
      traceVisitorFactory.traceRegistry.registerMethodInfo(tracingVisitor.id, new JspMethodInfo(tracingVisitor.methodInfo, methodScope));
    }
    return mv;
  }

  private static class ConstantTrackingMethodVisitor extends MethodVisitor {

    final JspLocation scope;

    /**
     * The last three string constants, newest first, so a call taking (name, value) strings can
     * read the name one step back.
     */
    String lastString;
    String prevString;
    String prevPrevString;
    /**
     * Last numeric constant pushed, boxed; cleared by a string constant, by most unrelated method
     * calls and by a recorded setter.
     */
    Object lastConstant;
    /**
     * Set by a local variable load and cleared by any constant push, any zero-operand instruction
     * or any method call, so it is still set at a call only if a load came last.
     */
    boolean pendingLoad = false;

    ConstantTrackingMethodVisitor(MethodVisitor mv, JspLocation scope) {
      super(589824, mv);
      this.scope = scope;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
      super.visitVarInsn(opcode, var);
      // ILOAD, LLOAD, FLOAD, DLOAD, ALOAD
      if (21 == opcode || 22 == opcode
          || 23 == opcode || 24 == opcode
          || 25 == opcode) {
        pendingLoad = true;
      }
    }

    @Override
    public void visitLdcInsn(Object cst) {
      super.visitLdcInsn(cst);
      pendingLoad = false;
      // Other constant kinds, such as class literals, leave both the numeric and the string window
      // untouched.
      if (cst instanceof Integer) {
        lastConstant = cst;
      } else if (cst instanceof Float) {
        lastConstant = cst;
      } else if (cst instanceof Long) {
        lastConstant = cst;
      } else if (cst instanceof Double) {
        lastConstant = cst;
      } else if (cst instanceof String) {
        // Shifting the window: after ldc "a", ldc "b", ldc "c", lastString is "c", prevString "b"
        // and prevPrevString "a".
        prevPrevString = prevString;
        prevString = lastString;
        lastString = (String) cst;
        lastConstant = null;
      }
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
      super.visitIntInsn(opcode, operand);
      pendingLoad = false;
      switch (opcode) {
        case 16: // BIPUSH
          lastConstant = operand;
          break;
        case 17: // SIPUSH
          lastConstant = operand;
          break;
        default:
          // Do nothing
      }
    }

    @Override
    public void visitInsn(int opcode) {
      super.visitInsn(opcode);
      pendingLoad = false;
      switch (opcode) {
        case 2: // ICONST_M1
          lastConstant = -1;
          break;
        case 3: // ICONST_0
          lastConstant = 0;
          break;
        case 4: // ICONST_1
          lastConstant = 1;
          break;
        case 5: // ICONST_2
          lastConstant = 2;
          break;
        case 6: // ICONST_3
          lastConstant = 3;
          break;
        case 7: // ICONST_4
          lastConstant = 4;
          break;
        case 8: // ICONST_5
          lastConstant = 5;
          break;
        case 9: // LCONST_0
          lastConstant = 0L;
          break;
        case 10: // LCONST_1
          lastConstant = 1L;
          break;
        case 11: // FCONST_0
          lastConstant = 0f;
          break;
        case 12: // FCONST_1
          lastConstant = 1f;
          break;
        case 13: // FCONST_2
          lastConstant = 2f;
          break;
        case 14: // DCONST_0
          lastConstant = 0.0;
          break;
        case 15: // DCONST_1
          lastConstant = 1.0;
          break;
        default:
          // Do nothing
      }
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      // Class.forName consumed the newest string, so the window steps back one; prevPrevString
      // keeps its value, which leaves it equal to prevString.
      if (owner.equals("java/lang/Class") && name.equals("forName") && "(Ljava/lang/String;)Ljava/lang/Class;".equals(desc)) {
        lastString = prevString;
        prevString = prevPrevString;
      }
      Type argType = null;
      String propertyName = null;
      boolean varArgs = false;
      // setDynamicAttribute is handled as a generic setter whose attribute name is the
      // second-newest string.
      if (name.equals("setDynamicAttribute") && "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V".equals(desc)) {
        // A load right before the call means the value argument came from a local variable, so
        // nothing is recorded and all tracked state is dropped.
        if (pendingLoad) {
          // This is not a constant
          resetState();
          return;
        }
        argType = Type.getType(Object.class);
        varArgs = true;
        propertyName = prevString;
      } else {
        argType = setterArgumentType(name, desc);
        if (argType != null) {
          // The three-letter set prefix is removed and the rest uncapitalized, so setMaxRows gives
          // maxRows.
          propertyName = StringUtils.uncapitalize(name.substring(3));
        }
      }
      pendingLoad = false;
      if (argType != null) {
        if (applyConstantSetter(propertyName, argType, varArgs)) {
          resetState();
        }
      } else if (!"<init>".equals(name) && !desc.equals("(C)Ljava/lang/Character;")) {
        lastConstant = null;
      }
    }

    /**
     * Chooses the text to record for one setter call and stores it; returns true only when a value
     * was stored, and only then does the caller reset state.
     */
    private boolean applyConstantSetter(String propertyName, Type argType, boolean varArgs) {
      boolean applied = false;
      String valueStr = lastString;
      boolean typeChanged = false;
      Type type = argType;
      // Wrapper types are mapped to their primitives, so setCount(Ljava/lang/Integer;)V after
      // bipush 7 is recorded as "7" just like an int setter.
      if (10 == argType.getSort()) { // OBJECT
        Type unboxed = unboxedType(argType);
        if (unboxed != null)
          type = unboxed;
      }
      int sort = type.getSort();
      // When no numeric constant matches the parameter sort, the value falls back to the newest
      // string constant, which may be null.
      if (lastConstant instanceof Integer) {
        if (1 == sort) { // BOOLEAN
          // Booleans arrive as int pushes: iconst_1 gives "true", and any other int gives "false".
          valueStr = ((Integer) lastConstant).intValue() == 1 ? "true" : "false";
          typeChanged = true;
        } else if (2 == sort) { // CHAR
          // A char setter after bipush 65 records "A".
          valueStr = String.valueOf((char) ((Integer) lastConstant).intValue());
          typeChanged = true;
        } else if (3 == sort // BYTE
            || 4 == sort // SHORT
            || 5 == sort) { // INT
          valueStr = lastConstant.toString();
          typeChanged = true;
        }
      } else if ((6 == sort && lastConstant instanceof Float)
          || (7 == sort && lastConstant instanceof Long)
          || (8 == sort && lastConstant instanceof Double)) {
        valueStr = lastConstant.toString();
        typeChanged = true;
      } else if (10 == sort && !SIMPLE_TYPE_NAMES.contains(type.getClassName())) {
        valueStr = null;
      }
      if (valueStr != null) {
        // only changed types can set a dynamic value
        if (varArgs && typeChanged) {
          scope.putParam(lastString, valueStr);
        } else {
          scope.putParam(propertyName, valueStr);
        }
        applied = true;
      }
      return applied;
    }

    private void resetState() {
      lastConstant = null;
      lastString = null;
      prevString = null;
      prevPrevString = null;
      pendingLoad = false;
    }

    /**
     * Returns null for anything that is not one of the eight primitive wrappers, String included.
     */
    private Type unboxedType(Type objectWrapper) {
      String className = objectWrapper.getClassName();
      if (Boolean.class.getName().equals(className)) {
        return Type.BOOLEAN_TYPE;
      } else if (Character.class.getName().equals(className)) {
        return Type.CHAR_TYPE;
      } else if (Byte.class.getName().equals(className)) {
        return Type.BYTE_TYPE;
      } else if (Short.class.getName().equals(className)) {
        return Type.SHORT_TYPE;
      } else if (Integer.class.getName().equals(className)) {
        return Type.INT_TYPE;
      } else if (Float.class.getName().equals(className)) {
        return Type.FLOAT_TYPE;
      } else if (Long.class.getName().equals(className)) {
        return Type.LONG_TYPE;
      } else if (Double.class.getName().equals(className)) {
        return Type.DOUBLE_TYPE;
      }
      return null;
    }

    /**
     * Accepts only methods named set* that return void and take exactly one argument of a
     * primitive or object sort; arrays and anything else yield null.
     */
    private Type setterArgumentType(String methodName, String descriptor) {
      if (methodName.startsWith("set") && Type.VOID_TYPE.equals(Type.getReturnType(descriptor))) {
        Type[] argumentTypes = Type.getArgumentTypes(descriptor);
        if (argumentTypes.length != 1)
          return null;
        switch (argumentTypes[0].getSort()) {
          case 1: // BOOLEAN
          case 2: // CHAR
          case 3: // BYTE
          case 4: // SHORT
          case 5: // INT
          case 6: // FLOAT
          case 7: // LONG
          case 8: // DOUBLE
          case 10: // OBJECT
            return argumentTypes[0];
          default:
            return null;
        }
      }
      return null;
    }
  }

  /**
   * Object parameter types, as dotted class names, whose value may be taken from a preceding
   * string constant.
   */
  private static final Set<String> SIMPLE_TYPE_NAMES = new HashSet<String>(Arrays.asList(
    Object.class.getName(),
    String.class.getName(),
    Integer.class.getName(),
    Boolean.class.getName(),
    Character.class.getName(),
    Byte.class.getName(),
    Short.class.getName(),
    Float.class.getName(),
    Long.class.getName(),
    Double.class.getName(),
    Date.class.getName()
  ));
}
