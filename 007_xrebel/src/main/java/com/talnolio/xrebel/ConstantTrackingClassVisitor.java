/*
 * Derives request parameters for JSP locations from the constants a compiled JSP class pushes
 * before setter calls. On visit the class's internal name is resolved to a JspLocation, and a
 * resolved class marks a downstream MethodInstrumenter as not instrumentable. visitSource then
 * narrows the location using the class's source debug text. Each method whose downstream visitor
 * is a MethodTracingAdapter has its own location registered in the instrumenter's registry. When
 * that location is a different object from the class mapping, the method's bytecode also passes
 * through ConstantTrackingMethodVisitor, which writes property/value pairs onto that location.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.traces.JspMethodInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes.*;

/**
 * Tracks constants pushed on the stack and records them as parameters
 * of the JSP location.
 */
public class ConstantTrackingClassVisitor extends ClassVisitor {
  /**
   * Supplies the registry where each resolved method location is registered, keyed by the
   * adapter's method id.
   */
  private final InstrumentationConfig instrumenter;
  private final JspPathResolver lineMapper = new JspPathResolver();
  /**
   * Location for the class being visited, reassigned on every visit; null when the name does not
   * resolve, in which case visitSource and visitMethod add nothing.
   */
  private JspLocation currentMapping;

  public ConstantTrackingClassVisitor(ClassVisitor cv, InstrumentationConfig instrumenter) {
    super(Opcodes.ASM5, cv);
    this.instrumenter = instrumenter;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    currentMapping = lineMapper.resolve(name);

    if (currentMapping != null &&
        cv instanceof MethodInstrumenter) {
      // Mark the class as not instrumentable.
      ((MethodInstrumenter) cv).instrumentable = false;
    }
  }

  @Override
  public void visitSource(String source, String debug) {
    super.visitSource(source, debug);

    // Debug text is applied only to a class that already resolved; the returned location replaces
    // the mapping and becomes the reference compared against in visitMethod.
    if (currentMapping != null && debug != null) {
      currentMapping = lineMapper.applyIncludeMapping(currentMapping, debug);
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The delegate is called first so that its returned visitor can be inspected; only a
    // MethodTracingAdapter carries the method id and info needed for registration.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    if (currentMapping != null && mv instanceof MethodInstrumenter.MethodTracingAdapter) {
      JspLocation methodLocation = lineMapper.resolveJspMethod(currentMapping, name);
      MethodInstrumenter.MethodTracingAdapter ta = (MethodInstrumenter.MethodTracingAdapter) mv;
      // Reference comparison: when the method resolves to the very same object as the class
      // mapping, no constant tracking is added, but the method is still registered below.
      if (currentMapping != methodLocation) {
        // Track constants against the method's own location
        mv = new ConstantTrackingMethodVisitor(mv, methodLocation);
      }

      instrumenter.registry.registerMethodInfo(ta.methodId, new JspMethodInfo(ta.methodInfo, methodLocation));
    }

    return mv;
  }

  /**
   * Follows the operand pushes that precede each call. When the call is a single-argument setter
   * or setDynamicAttribute, it formats the tracked constant as text and stores it through
   * mapping.putParam; the state carries across instructions until reset.
   */
  private static class ConstantTrackingMethodVisitor extends MethodVisitor {
    final JspLocation mapping;
    /**
     * Three-deep history of string constants loaded with LDC: each new string shifts lastString
     * into prevString and prevString into prevPrevString.
     */
    String lastString;
    String prevString;
    String prevPrevString;
    /**
     * Last numeric constant pushed, boxed as Integer, Long, Float or Double; null after a string
     * load, a non-constructor call or reset.
     */
    Object constantValue;
    /**
     * True when the latest tracked instruction was a local variable load; LDC, int-operand and
     * zero-operand instructions and every method call clear it.
     */
    boolean pendingLoad = false;

    ConstantTrackingMethodVisitor(MethodVisitor cv, JspLocation mapping) {
      super(Opcodes.ASM5, cv);
      this.mapping = mapping;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
      super.visitVarInsn(opcode, var);

      // Only loads set the flag; stores and RET leave it as it was.
      switch (opcode) {
        case ILOAD:
        case LLOAD:
        case FLOAD:
        case DLOAD:
        case ALOAD:
          pendingLoad = true;
          return;
      }
    }

    @Override
    public void visitLdcInsn(Object cst) {
      super.visitLdcInsn(cst);
      pendingLoad = false;

      // Numeric constants overwrite constantValue, while a string clears it so that a following
      // String setter takes the string rather than an older number; other LDC kinds, such as class
      // types, change only pendingLoad.
      if (cst instanceof Integer) {
        constantValue = cst;
      } else if (cst instanceof Float) {
        constantValue = cst;
      } else if (cst instanceof Long) {
        constantValue = cst;
      } else if (cst instanceof Double) {
        constantValue = cst;
      } else if (cst instanceof String) {
        prevPrevString = prevString;
        prevString = lastString;
        lastString = (String) cst;
        constantValue = null;
      }
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
      super.visitIntInsn(opcode, operand);
      pendingLoad = false;

      // Only BIPUSH and SIPUSH are tracked, stored as Integer: BIPUSH 42 leaves constantValue at
      // 42. NEWARRAY also arrives here and is ignored.
      switch (opcode) {
        case SIPUSH:
        case BIPUSH:
          constantValue = operand;
          break;
      }
    }

    @Override
    public void visitInsn(final int opcode) {
      super.visitInsn(opcode);
      pendingLoad = false;

      // Only the ICONST, LCONST, FCONST and DCONST families set constantValue; any other
      // zero-operand instruction, such as DUP, leaves the tracked value as it was.
      switch (opcode) {
        case ACONST_NULL:
          break;   // null is not tracked

        case ICONST_M1:
          constantValue = -1;
          break;

        case ICONST_0:
          constantValue = 0;
          break;

        case ICONST_1:
          constantValue = 1;
          break;

        case ICONST_2:
          constantValue = 2;
          break;

        case ICONST_3:
          constantValue = 3;
          break;

        case ICONST_4:
          constantValue = 4;
          break;

        case ICONST_5:
          constantValue = 5;
          break;

        case LCONST_0:
          constantValue = 0L;
          break;

        case LCONST_1:
          constantValue = 1L;
          break;

        case FCONST_0:
          constantValue = 0.0F;
          break;

        case FCONST_1:
          constantValue = 1.0F;
          break;

        case FCONST_2:
          constantValue = 2.0F;
          break;

        case DCONST_0:
          constantValue = 0.0D;
          break;

        case DCONST_1:
          constantValue = 1.0D;
          break;

      }
    }

    @Override
    public void visitMethodInsn(int opcode, final String owner, final String name, final String desc, final boolean itf) {
      super.visitMethodInsn(opcode, owner, name, desc, itf);

      Type pvalType = null;
      boolean dynamicAtributeSet = false;
      if (owner.equals("java/lang/Class") &&
          name.equals("forName") &&
          "(Ljava/lang/String;)Ljava/lang/Class;".equals(desc)) {
        // The class name string was consumed by forName; drop it from the tracked strings.
        lastString = prevString;
        prevString = prevPrevString;
      }

      String propName = null;
      // For setDynamicAttribute(uri, name, value), the pushes null, "title", "Hello" leave
      // lastString "Hello" and prevString "title", so tryRecordConstant stores title=Hello.
      if (name.equals("setDynamicAttribute") &&
          "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V".equals(desc)) {
        if (pendingLoad) {
          // The value comes from a local variable, not from a constant.
          reset();
          return;
        }
        propName = prevString;
        pvalType = Type.getType(Object.class);
        dynamicAtributeSet = true;
      } else if ((pvalType = getSetterArgumentType(name, desc)) != null) {
        // The property name comes from NameUtils.uncapitalize applied to the text after "set":
        // setMaxRows(I)V after BIPUSH 50 records "50" under the name derived from "MaxRows".
        propName = NameUtils.uncapitalize(name.substring(3));
      }

      // Any call consumes its operands, so an earlier load no longer describes the stack.
      pendingLoad = false;
      if (pvalType != null) {
        // A setter or setDynamicAttribute() call: record the tracked constant as its value.
        if (tryRecordConstant(propName, pvalType, dynamicAtributeSet)) {
          // reset runs only after a value was stored, so one constant is attributed to at most one
          // property; when nothing is recorded, the tracked state survives for a later call.
          reset();
        }
      } else if (!"<init>".equals(name)) {
        // Other calls, except constructors, invalidate the tracked constant.
        constantValue = null;
      }
    }

    /**
     * Returns true only when a value was stored. pval starts as the last string constant and is
     * replaced by a formatted number when constantValue matches the parameter sort.
     */
    private boolean tryRecordConstant(String propName, Type pvalType, boolean dynamicAtributeSet) {
      String pval = lastString;
      boolean isString = false;

      // Wrapper parameters are mapped to their primitive Type so that an Integer setter formats
      // its value the same way an int setter does.
      if (Type.OBJECT == pvalType.getSort()) {
        Type unboxed = unboxedType(pvalType);
        if (unboxed != null) {
          pvalType = unboxed;
        }
      }

      int sort = pvalType.getSort();
      if (constantValue instanceof  Integer) {
        if (Type.BOOLEAN == sort) {
          // Booleans are pushed as int constants, so only 1 gives "true" and any other int gives
          // "false"; a char constant 65 becomes "A".
          pval = ((Integer) constantValue).intValue() == 1? "true" : "false";
          isString = true;
        } else if (Type.CHAR == sort) {
          pval = String.valueOf((char)((Integer) constantValue).intValue());
          isString = true;
        } else if (Type.BYTE == sort ||
                   Type.SHORT == sort ||
                   Type.INT  == sort) {
          pval = constantValue.toString();
          isString = true;
        }
      } else if (Type.FLOAT == sort && constantValue instanceof Float
                 || Type.LONG == sort && constantValue instanceof Long
                 || Type.DOUBLE == sort && constantValue instanceof Double) {
        // Float, long and double constants count only when their boxed class matches the parameter
        // sort; a Long constant for an int setter falls through, and pval keeps the last string.
        pval = constantValue.toString();
        isString = true;
      } else if (Type.OBJECT == sort) {
        String typeName = pvalType.getClassName();
        // Unlisted object types, such as a List parameter, drop the string, so nothing is
        // recorded.
        if (!simpleTypeNames.contains(typeName)) {
          pval = null;
        }
      }

      if (pval != null) {
        if (dynamicAtributeSet && isString) {
          // Special handling for dynamic attributes, in which case setDynamicAttribute()
          // sets the name of the property. For the rest we rely upon provided param type.
          mapping.putParam(lastString, pval);
        } else {
          mapping.putParam(propName, pval);
        }

        return true;
      }

      return false;
    }

    /**
     * Clears all tracked state after a value is recorded, or when setDynamicAttribute takes its
     * value from a local variable.
     */
    private void reset() {
      constantValue = null;
      lastString = null;
      prevString = null;
      prevPrevString = null;
      pendingLoad = false;
    }

    /**
     * Returns the primitive Type for the eight wrapper classes, matched by class name, and null
     * for any other type, which the caller then leaves unchanged.
     */
    private Type unboxedType(Type type) {
      String className = type.getClassName();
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
     * Accepts only void methods named set* with exactly one argument of primitive or object sort;
     * array, multi-argument and non-void methods return null and are treated as ordinary calls.
     */
    private Type getSetterArgumentType(String name, String desc) {
      if (name.startsWith("set") && Type.VOID_TYPE.equals(Type.getReturnType(desc))) {
        Type[] argTypes = Type.getArgumentTypes(desc);
        if (argTypes.length != 1) {
          return null;
        }

        switch (argTypes[0].getSort()) {
          case Type.BOOLEAN:
          case Type.CHAR:
          case Type.BYTE:
          case Type.SHORT:
          case Type.INT:
          case Type.FLOAT:
          case Type.LONG:
          case Type.DOUBLE:
          case Type.OBJECT:
            return argTypes[0];
        }
      }

      return null;
    }
  }

  /**
   * Object parameter types for which the last string constant is accepted as the recorded value;
   * consulted only when the parameter did not unbox to a primitive.
   */
  private static final Set<String> simpleTypeNames = new HashSet<String>(Arrays.asList(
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
