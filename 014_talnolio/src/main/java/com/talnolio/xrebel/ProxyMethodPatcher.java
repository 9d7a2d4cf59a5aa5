/*
 * Rewrites one public instance method so that calls go through an interceptor held in a named
 * field, while the real body is reached through a copied method. For each patched method it
 * generates an Invoker class and defines it in the target loader; the class is reached through a
 * lazily created singleton. Its invoke unpacks an Object[] of arguments, calls the copy and boxes
 * the result. When the owning class is non-public or nested, a one-method interface is generated
 * and added to the class so the invoker can call through it.
 */
package com.talnolio.xrebel;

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
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sql.helper.Invoker;
import com.talnolio.xrebel.JavassistNames;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The class transforms non-static methods.
 */
public final class ProxyMethodPatcher {
  /**
   * Shared by all patches, so every generated invoker and interface name gets a distinct number.
   */
  private static final AtomicInteger counter = new AtomicInteger();
  /**
   * Maps primitive type names to wrapper class names; used both to box return values and to unbox
   * arguments in generated source.
   */
  private static final Map<String, String> primitiveBoxTypes = new HashMap<String, String>();
  static {
    primitiveBoxTypes.put("byte",    "Byte");
    primitiveBoxTypes.put("short",   "Short");
    primitiveBoxTypes.put("int",     "Integer");
    primitiveBoxTypes.put("long",    "Long");
    primitiveBoxTypes.put("float",   "Float");
    primitiveBoxTypes.put("double",  "Double");
    primitiveBoxTypes.put("char",    "Character");
    primitiveBoxTypes.put("boolean", "Boolean");
  }

  protected static final Logger logger = LoggerFactory.getLogger("JDBC");

  /**
   * spyHelperClassName and resultFieldName are pasted into generated source, so they must be valid
   * Java in the patched class. Returns false for skipped methods and, after logging, when
   * generation throws; returns true once the body is replaced.
   */
  public static boolean patchMethod(ClassPool pool,
                                    ClassLoader loader,
                                    CtClass clazz,
                                    CtMethod method,
                                    String spyHelperClassName,
                                    String resultFieldName) throws CannotCompileException, NotFoundException {
    int mod = method.getModifiers();
    // bridge methods (0x40) are skipped
    if (Modifier.isNative(mod) || !Modifier.isPublic(mod)
        || Modifier.isAbstract(mod) || Modifier.isStatic(mod)
        || (mod & 0x40) != 0) {
      return false;
    }

    // Chooses whether the generated body returns the invoke result cast with $r or discards it.
    boolean voidType = false;
    if (method.getReturnType().equals(CtClass.voidType)) {
      voidType = true;
    }

    try {
      // rename method first in the context of original class
      final CtMethod delegateMethod = JavassistNames.copyMethod(method);

      // generate invoker class
      String invokerClassName = generateInvokerClass(pool, loader, clazz, delegateMethod);

      // When the field is null or the spy helper reports it is active, the call goes straight to
      // the copy without entering the monitors. Otherwise both monitors are entered, and their
      // exits sit in finally so an exception from invoke still exits both.
      method.setBody(
        "{" +
        "   if (" + resultFieldName + " == null) {" +
        "     return $0." + delegateMethod.getName() + "($$); " +
        "   } " +
        "  if (" + spyHelperClassName + ".isActive()) {" +
        "     return $0." + delegateMethod.getName() + "($$); " +
        "   } " +
        "   " + QueryCollectionMonitor.class.getName() + ".enter(); " +
        " " + spyHelperClassName + ".enter();" +
        "  try {" +
        "     " + Invoker.class.getName() + " proceed = " + invokerClassName + ".getInstance();" +
            (voidType ?
                "    " + resultFieldName + ".invoke($0, \"" + method.getName() + "\", proceed, $args); "
                : "    return ($r) " + resultFieldName + ".invoke($0, \"" + method.getName() + "\", proceed, $args); "
            ) +
        " }" +
        " finally {" +
        "   " + QueryCollectionMonitor.class.getName() + ".exit();" +
        " " + spyHelperClassName + ".exit();" +
        "  }" +
        "}"
      );
    } catch (Exception e) {
      // Any exception from copying, generating or compiling is logged with the class and method
      // name and reported as false.
      logger.error("Failed to generate proxy for " + clazz.getName() + "." + method.getName(), e);
      return false;
    }

    return true;
  }

  private static String generateInvokerClass(ClassPool pool,
                                             ClassLoader loader,
                                             CtClass clazz,
                                             CtMethod method) throws NotFoundException, CannotCompileException {
    // A fresh counter value on each call keeps names unique even when the same method is patched
    // again.
    String invokerClassName = invokerClassName(clazz, method);
    CtClass invokerClass = pool.makeClass(invokerClassName);

    // interface implemented by the generated proxy class
    invokerClass.setInterfaces(pool.get(new String[]{Invoker.class.getName()}));

    // non-public or nested classes are accessed through a generated interface
    String interfaceName;
    // A public top-level class can be named directly from the generated class; otherwise the cast
    // goes through a generated interface that the class is made to implement.
    if (Modifier.isPublic(clazz.getModifiers()) && clazz.getDeclaringClass() == null) {
      interfaceName = clazz.getName(); 
    } else {
      interfaceName = generateInterface(pool, loader, clazz, method);
    }

    // generate default constructor
    invokerClass.addConstructor(CtNewConstructor.defaultConstructor(invokerClass));

    // generate singleton instance field
    CtField singletonField = CtField.make("private static " + invokerClass.getName() + " instance;", invokerClass);
    invokerClass.addField(singletonField);

    // generate instance getter
    CtMethod instanceGetter = CtNewMethod.make(
        "public static " + invokerClass.getName() + " getInstance(){" +
        "  if (instance == null) { instance = new " + invokerClass.getName() + "(); }" +
        " return instance; }",
        invokerClass);
    invokerClass.addMethod(instanceGetter);

    // Uses the copy's return type, which matches the patched method's.
    String rtype = method.getReturnType().getName();
    boolean voidType = rtype.equals("void");

    StringBuilder javacodes = new StringBuilder(" public Object invoke(Object obj, Object[] args) { ");
    javacodes.append(String.format(" %s underlying = (%s) obj; ", interfaceName, interfaceName)); // cast to underlying object
    if (voidType) {
      javacodes.append("   underlying." + method.getName() + "(" + argumentList(method) + "); return null; ");
    } else {
      // For an int return this emits "int answer = underlying.m(...); return
      // Integer.valueOf((int)answer);", while reference types are returned unchanged.
      javacodes.append("   " + rtype + " answer = underlying." + method.getName() + "(" + argumentList(method) + "); return " + boxValue(method.getReturnType(), "answer") + "; ");
    }
    javacodes.append(" }");

    CtMethod invokeMethod = CtNewMethod.make(javacodes.toString(), invokerClass);
    invokerClass.addMethod(invokeMethod);

    // add the generated class to classloader
    pool.toClass(invokerClass, loader, null);
    return invokerClassName;
  }

  private static String generateInterface(ClassPool pool,
                                          ClassLoader loader,
                                          CtClass clazz,
                                          CtMethod method) throws CannotCompileException, NotFoundException {
    // Takes a new name from invokerClassName, so the counter advances again and the interface name
    // differs from the invoker's.
    CtClass iface = pool.makeInterface(invokerClassName(clazz, method));
    // Declares one abstract method with the copy's name, return, parameter and exception types,
    // which the class already implements through the copy.
    iface.addMethod(CtNewMethod.abstractMethod(method.getReturnType(), method.getName(), method.getParameterTypes(), method.getExceptionTypes(), iface));
    clazz.addInterface(iface);
    pool.toClass(iface, loader, null);
    return iface.getName();
  }

  private static String invokerClassName(CtClass clazz, CtMethod method) {
    String s = String.valueOf(counter.incrementAndGet());
    // Example: class a.B, method close, counter 7 gives
    // "com.talnolio.xrebel.runtime.a.B$inv7__close".
    return "com.talnolio.xrebel.runtime." + clazz.getName() + "$inv" + s + "__" + method.getName();
  }
      
  /**
   * Example: type long and value "answer" give "Long.valueOf((long)answer)"; non-primitive types
   * return the value text as is.
   */
  private static String boxValue(CtClass type, String value) {
    String name = type.getName();
    if (primitiveBoxTypes.containsKey(name)) {
      return primitiveBoxTypes.get(name) + ".valueOf((" + name + ")" + value + ")";
    }
    return value;
  }

  /**
   * Example: parameters (int, java.lang.String) give "((Integer)args[0]).intValue(),
   * (java.lang.String)args[1]".
   */
  private static String argumentList(CtMethod method) throws NotFoundException {
    StringBuilder sb = new StringBuilder();
    CtClass[] paramTypes = method.getParameterTypes();
    for (int i = 0; i < paramTypes.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(argumentExpression(i, paramTypes[i].getName()));
    }
    return sb.toString();
  }
      
  private static String argumentExpression(int i, String type) {
    if (primitiveBoxTypes.containsKey(type)) {
      // Unboxes through the wrapper type, so a null or wrongly typed array element fails at run
      // time inside invoke.
      return "((" + primitiveBoxTypes.get(type) + ")args[" + i + "])." + type + "Value()";
    }
    return "(" + type + ")args[" + i + "]";
  }
}
