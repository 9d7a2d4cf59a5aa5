/*
 * Rewrites one public instance method so that its calls can be routed through a runtime Invoker.
 * instrumentMethod copies the original body into a uniquely renamed method. It then generates an
 * invoker class, defined in the target loader, whose invoke unpacks an Object[] of arguments,
 * calls the renamed copy and boxes the result. Finally it replaces the original body with code
 * that passes this invoker to the caller-named instance reference. Non-public or nested classes
 * get an extra generated interface so the invoker can reach the copy, and two shared atomic
 * counters keep every renamed method and generated name distinct across calls.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewConstructor;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.helper.Invoker;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class JdbcMethodInstrumenter {

  /**
   * Numbers generated invoker classes and interfaces; each invokerClassName call draws one value.
   */
  private static final AtomicInteger invokerCounter = new AtomicInteger();
  private static final AtomicInteger copyCounter = new AtomicInteger();

  /**
   * Maps primitive type names to wrapper simple names for boxing results and unboxing arguments;
   * filled once in the static block and only read afterwards.
   */
  private static final Map<String, String> primitiveWrappers = new HashMap<String, String>();

  static {
    primitiveWrappers.put("byte", "Byte");
    primitiveWrappers.put("short", "Short");
    primitiveWrappers.put("int", "Integer");
    primitiveWrappers.put("long", "Long");
    primitiveWrappers.put("float", "Float");
    primitiveWrappers.put("double", "Double");
    primitiveWrappers.put("char", "Character");
    primitiveWrappers.put("boolean", "Boolean");
  }

  protected static final Logger logger = LoggerFactory.getLogger("JDBC");

  /**
   * Returns false and leaves the class untouched for native, non-public, abstract or static
   * methods; otherwise returns true after rewriting. Both variable names are pasted into generated
   * source, so each must be an expression that compiles inside the method body.
   */
  public static boolean instrumentMethod(ClassPool cp, ClassLoader loader, CtClass clazz, CtMethod method,
      String collectionMonitorVarName, String instanceRefVarName) throws CannotCompileException, NotFoundException {

    int flags = method.getModifiers();
    if (Modifier.isNative(flags) || !Modifier.isPublic(flags) || Modifier.isAbstract(flags) || Modifier.isStatic(flags))
      return false;

    cp.importPackage(Invoker.class.getPackage().getName());
    // Example: if this is the third call overall, executeQuery is copied as __xr__3__executeQuery.
    String copyNumber = String.valueOf(copyCounter.incrementAndGet());
    String renamedMethodName = "__xr__" + copyNumber + "__" + method.getName();
    CtMethod renamedMethod = CtNewMethod.copy(method, renamedMethodName, clazz, null);
    // The copy must be in the class before the invoker and the new body are compiled, since both
    // call it by name.
    clazz.addMethod(renamedMethod);

    // A void method needs a body with no returned value, so the invoke result is discarded;
    // otherwise it is cast back with ($r).
    boolean isVoid = false;
    if (method.getReturnType().equals(CtClass.voidType)) {
      isVoid = true;
    }

    // The invoker targets the renamed copy, not the original, so calling through it does not
    // re-enter the new body.
    String invokerClassName = createInvokerClass(cp, loader, clazz, renamedMethod);

    // The original body now lives in the renamed copy; the new body routes the call through the invoker
    method.setBody("{" +
        "   if (" + instanceRefVarName + " == null) {" +
              "return $0." + renamedMethod.getName() + "($$); " +
        "}" +
        "  if (" + collectionMonitorVarName + ".isActive()) {" +
              "return $0." + renamedMethod.getName() + "($$); " +
        "}" +
        "  " +
        "  " + QueryCollectionMonitor.class.getName() + ".enter();" +
        "  " + collectionMonitorVarName + ".enter(); " +
        "  try { " +
        "    " + Invoker.class.getName() + " proceed = " + invokerClassName + ".getInstance();" +
        (isVoid ? "    " + instanceRefVarName + ".invoke($0, \"" + method.getName() + "\", proceed, $args); "
                : "    return ($r) " + instanceRefVarName + ".invoke($0, \"" + method.getName() + "\", proceed, $args); ") +
        " } " +
        " finally { " +
           "   " + QueryCollectionMonitor.class.getName() + ".exit();" +
           "   " + collectionMonitorVarName + ".exit(); " +
        " } " +
     "}");

   return true;
  }

  private static String createInvokerClass(ClassPool cp, ClassLoader loader, CtClass clazz, CtMethod method)
      throws NotFoundException, CannotCompileException {
    // In the non-public branch invokerClassName runs a second time, so the invoker and its
    // interface get different numbers, for example $inv5__ and $inv6__ before the same method
    // name.
    String invokerName = invokerClassName(clazz, method);
    CtClass invoker = cp.makeClass(invokerName);
    invoker.setInterfaces(cp.get(new String[]{ Invoker.class.getName() }));

    // Non-public or nested classes are reached through a generated interface
    String underlyingName;
    // The invoker lives in a package other than the class's own, so only a public top-level class
    // is cast to by name; anything else is cast to the interface that the class is made to
    // implement.
    if (Modifier.isPublic(clazz.getModifiers()) && clazz.getDeclaringClass() == null) {
      underlyingName = clazz.getName();
    } else {
      underlyingName = createInvokerInterface(cp, loader, clazz, method);
    }

    invoker.addConstructor(CtNewConstructor.defaultConstructor(invoker));
    // getInstance creates the single instance lazily on first use; the rewritten body passes it as
    // proceed.
    invoker.addField(CtField.make("private static " + invoker.getName() + " instance;", invoker));
    invoker.addMethod(CtNewMethod.make("public static " + invoker.getName() + " getInstance(){ " +
                                       " if (instance == null) { instance = new " + invoker.getName() + "(); } return instance; " +
                                       "}", invoker));

    // Example: for long m(int, String) the generated body passes ((Integer)args[0]).intValue(),
    // (java.lang.String)args[1] and returns Long.valueOf((long)answer).
    String returnTypeName = method.getReturnType().getName();
    boolean isVoid = returnTypeName.equals("void");

    invoker.addMethod(CtNewMethod.make(
        " public Object invoke(Object obj, Object[] args) { " +
        String.format(" %s underlying = (%s) obj; ", underlyingName, underlyingName) +
        (isVoid ? "   underlying." + method.getName() + "(" + argumentList(method) + "); return null; "
                : "   " + returnTypeName + " answer = underlying." + method.getName() + "(" + argumentList(method) + "); return " + boxValue(method.getReturnType(), "answer") + "; ") +
        " }", invoker
    ));

    // Defining the class in the target loader makes it visible to the rewritten method; the
    // interface, when needed, was already defined above, and the invoker's cast refers to it.
    cp.toClass(invoker, loader, null);

    return invokerName;
  }

  /**
   * Declares the renamed method as abstract with the same signature and exceptions, then adds the
   * interface to clazz, so the copy already in the class implements it when the class's bytes are
   * written.
   */
  private static String createInvokerInterface(ClassPool cp, ClassLoader loader, CtClass clazz, CtMethod origMethod) throws CannotCompileException, NotFoundException {
    CtClass iface = cp.makeInterface(invokerClassName(clazz, origMethod));

    iface.addMethod(CtNewMethod.abstractMethod(
        origMethod.getReturnType(), origMethod.getName(), origMethod.getParameterTypes(),
        origMethod.getExceptionTypes(), iface
    ));

    clazz.addInterface(iface);

    cp.toClass(iface, loader, null);

    return iface.getName();
  }

  private static String invokerClassName(CtClass clazz, CtMethod invokerMethod) {
    String invokerCount = String.valueOf(invokerCounter.incrementAndGet());
    // For example, the first invoker for method m of a.B is
    // com.talnolio.xrebel.runtime.a.B$inv1__m.
    return "com.talnolio.xrebel.runtime." + clazz.getName() + "$inv" + invokerCount + "__" + invokerMethod.getName();
  }

  /**
   * Reference types are returned unchanged; primitives are wrapped, e.g. int answer becomes
   * Integer.valueOf((int)answer).
   */
  private static String boxValue(CtClass type, String variableName) {
    String name = type.getName();
    if (primitiveWrappers.containsKey(name))
      return primitiveWrappers.get(name) + ".valueOf((" + name + ")" + variableName + ")";
    else
      return variableName;
  }

  /**
   * Builds a comma-separated list with one unboxed or cast element per parameter; no parameters
   * gives an empty string.
   */
  private static String argumentList(CtMethod method) throws NotFoundException {
    StringBuilder result = new StringBuilder();
    CtClass[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; ++i) {
      if (i > 0)
        result.append(", ");

      result.append(unboxArgument(i, types[i].getName()));
    }
    return result.toString();
  }

  /**
   * Example: unboxArgument(0, "boolean") yields ((Boolean)args[0]).booleanValue().
   */
  private static String unboxArgument(int idx, String type) {
    if (primitiveWrappers.containsKey(type))
      return "((" + primitiveWrappers.get(type) + ")args[" + idx + "])." + type + "Value()";
    else
      return "(" + type + ")args[" + idx + "]";
  }
}
