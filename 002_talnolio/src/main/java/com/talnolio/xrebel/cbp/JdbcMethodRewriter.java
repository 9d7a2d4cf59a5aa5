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
import com.talnolio.xrebel.helper.Invoker;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class introduces helper classes --- invokers --- to call a copy of the original JDBC method without instrumentation.
 * For each instrumented method we generate:
 *
 * - an invoker class implementing {@link Invoker}
 * - if the declaring class is not public or is nested, an interface declaring the method, added to that class
 */
public final class JdbcMethodRewriter {
  
  /**
   * Shared by every instrumented class and thread; atomic so concurrent instrumentation never
   * hands out the same number twice.
   */
  private static final AtomicInteger invokerCounter = new AtomicInteger();
  
  private static final AtomicInteger methodCounter = new AtomicInteger();

  /**
   * Keys are primitive type names as Javassist reports them. It has no "void" entry, so void is
   * never boxed or unboxed.
   */
  private static final Map<String,String> primitiveWrapperNames = new HashMap<String,String>();
  
  static {
    primitiveWrapperNames.put("byte", "Byte");
    primitiveWrapperNames.put("short", "Short");
    primitiveWrapperNames.put("int", "Integer");
    primitiveWrapperNames.put("long", "Long");
    primitiveWrapperNames.put("float", "Float");
    primitiveWrapperNames.put("double", "Double");
    primitiveWrapperNames.put("char", "Character");
    primitiveWrapperNames.put("boolean", "Boolean");
  }
  
  protected static final Logger log = LoggerFactory.getLogger("JDBC");
  
  /**
   * This is the entry point for instrumentation. Copies the method and replaces its body with a call to the interceptor.
   *
   * @return whether the method was instrumented
   * @throws CannotCompileException
   * @throws NotFoundException
   */
  public static boolean instrumentMethod(ClassPool pool, ClassLoader loader, CtClass ctClass, CtMethod ctMethod,
                                         String continuationCtxClass, String interceptorClass) throws CannotCompileException, NotFoundException {
    int modifiers = ctMethod.getModifiers();
    
    // Only public, concrete instance methods qualify. Native and abstract methods have no body to
    // copy, and static ones have no $0 receiver.
    if (Modifier.isNative(modifiers) || !Modifier.isPublic(modifiers) ||
        Modifier.isAbstract(modifiers) || Modifier.isStatic(modifiers)) {
      return false;
    }
    
    // import framework classes
    pool.importPackage(Invoker.class.getPackage().getName());
    
    // The number keeps copies apart for overloads and repeat passes, e.g. "__xr__3__executeQuery".
    String methodCounterStr = String.valueOf(methodCounter.incrementAndGet());
    
    // copy existing method to invoke it later
    CtMethod interceptedMethod = CtNewMethod.copy(ctMethod, "__xr__" + methodCounterStr + "__" + ctMethod.getName(), ctClass, null);
    // Added before setBody, so the copy keeps the untouched original body.
    ctClass.addMethod(interceptedMethod);
    
    boolean hasReturn = true;
    if (ctMethod.getReturnType().equals(CtClass.voidType))
      hasReturn = false;
    
    String invokerClass = createInvokerClass(pool, loader, ctClass, interceptedMethod);
    
    // While the continuation context is active, nested JDBC calls go straight to the copy and are
    // not intercepted again. The two exits sit in finally, so they run even when invoke throws,
    // once the try is entered.
    String nestedBody =
      "{" +

      "   if (" + interceptorClass + " == null) {" +
      "      return $0." + interceptedMethod.getName() + "($$); " +
      "   }" +

      "   if (" + continuationCtxClass + ".isActive()) {" +
      "      return $0." + interceptedMethod.getName() + "($$); " +
      "   }" +
      "   " +
      "   " + QueryCollectionMonitor.class.getName() + ".enter();" +
      "   " + continuationCtxClass + ".enter(); " +

      "   try { " +
      "     " + Invoker.class.getName() + " proceed = " + invokerClass + ".getInstance();" +
      (hasReturn ?
       "    return ($r) " + interceptorClass + ".invoke($0, \"" + ctMethod.getName() + "\", proceed, $args); " :
       "    " + interceptorClass + ".invoke($0, \"" + ctMethod.getName() + "\", proceed, $args); "
      ) +
      " } " +
      " finally { " +
      "   " + QueryCollectionMonitor.class.getName() + ".exit();" +
      "   " + continuationCtxClass + ".exit(); " +
      " } " +
      "}";
    
    // From here on, callers of the original name run the interception wrapper.
    ctMethod.setBody(nestedBody);
    
    return true;
  }
  
  /**
   * Create a lightweight singleton invoker class. The target is cast to the class itself if it is public and
   * top-level, otherwise to a generated interface declaring the method.
   *
   * @return the name of the invoker class
   * @throws NotFoundException
   * @throws CannotCompileException
   */
  private static String createInvokerClass(ClassPool pool, ClassLoader loader, CtClass ctClass, CtMethod method) throws NotFoundException, CannotCompileException {
    // The invoker lives under com.talnolio.xrebel.runtime.<class name>, which is always a
    // different package from ctClass.
    String invokerClassName = invokerClassName(ctClass, method);
    CtClass invokerClass = pool.makeClass(invokerClassName);
    
    invokerClass.setInterfaces(pool.get(new String[] { Invoker.class.getName() }));
    
    String interfaceName = null;
    
    // use the class itself only if it is public and top-level
    if (!Modifier.isPublic(ctClass.getModifiers()) || ctClass.getDeclaringClass() != null) {
      // make a super-interface declaring the method
      interfaceName = createInvokerInterface(pool, loader, ctClass, method);
      
    }
    else {
      interfaceName = ctClass.getName();
    }

    
    // add default constructor
    invokerClass.addConstructor(CtNewConstructor.defaultConstructor(invokerClass));
    
    // add private static field "instance"
    CtField singletonField = CtField.make("private static " + invokerClass.getName() + " instance;", invokerClass);
    // Lazy and unsynchronized. Racing threads may build more than one instance, but the invoker
    // has no state, so any instance behaves the same.
    invokerClass.addField(singletonField);
    
    // add method that provides access to the singleton
    invokerClass.addMethod(CtNewMethod.make(
      "public static " + invokerClass.getName() + " getInstance(){ " +
        " if (instance == null) { " +
        "   instance = new " + invokerClass.getName() + "(); " +
        " } " +
        " return instance; " +
        "}", invokerClass));
    
    String returnType = method.getReturnType().getName();
    boolean noReturn = returnType.equals("void");
    
    // add invoker method
    invokerClass.addMethod(CtNewMethod.make(
      " public Object invoke(Object obj, Object[] args) { " +
        String.format(" %s underlying = (%s) obj; ", interfaceName, interfaceName) +
        (noReturn ?
         "   underlying." + method.getName() + "(" + argumentList(method) + "); return null; " :
         "   " + returnType + " answer = underlying." + method.getName() + "(" + argumentList(method) + "); return " + boxIfPrimitive(method.getReturnType(), "answer") + "; "
        ) +
      " }", invokerClass));
    
    // Defined only after all members are added. Any interface it casts to was already defined in
    // createInvokerInterface.
    pool.toClass(invokerClass, loader, null);
    
    return invokerClassName;
  }
  
  /**
   * Create an interface declaring {@code method} and add it to the interfaces of {@code ctClass}.
   *
   * @return the name of the interface
   */
  private static String createInvokerInterface(ClassPool pool, ClassLoader loader, final CtClass ctClass, final CtMethod method) throws CannotCompileException, NotFoundException {
    // Takes its own counter value, so the interface and its invoker never share a name.
    CtClass intf = pool.makeInterface(invokerClassName(ctClass, method));
    intf.addMethod(CtNewMethod.abstractMethod(method.getReturnType(), method.getName(), method.getParameterTypes(), method.getExceptionTypes(), intf));
    ctClass.addInterface(intf);
    
    pool.toClass(intf, loader, null);
    
    return intf.getName();
  }
  
  /**
   * Generate a unique name for a class created for {@code method}.
   */
  private static String invokerClassName(CtClass ctClass, final CtMethod method) {
    String invokerCounterStr = String.valueOf(invokerCounter.incrementAndGet());
    // For example "com.talnolio.xrebel.runtime.com.foo.Stmt$inv7__execute".
    return "com.talnolio.xrebel.runtime." + ctClass.getName() + "$inv" + invokerCounterStr + "__" + method.getName();
  }
  
  /**
   * If return type is a primitive type then box it.
   */
  private static String boxIfPrimitive(CtClass returnType, String returnValue) {
    String type = returnType.getName();
    
    if (primitiveWrapperNames.containsKey(type)) {
      // For example an int result gives "Integer.valueOf((int)answer)", since invoke must return
      // Object.
      return primitiveWrapperNames.get(type) + ".valueOf((" + type + ")" + returnValue + ")";
    }
    
    return returnValue;
  }
  
  /**
   * Extract the actual argument list out of the one located in the {@code args[]} array.
   * @throws NotFoundException
   */
  private static String argumentList(CtMethod method) throws NotFoundException {
    StringBuilder sb = new StringBuilder();
    CtClass[] types = method.getParameterTypes();
    
    for (int i = 0; i < types.length; i++) {
      if (i > 0) sb.append(", ");
      
      sb.append(unboxArgument(i, types[i].getName()));
    }
    
    return sb.toString();
  }
  
  /**
   * Unbox primitive objects.
   */
  private static String unboxArgument(int position, String type) {
    if (primitiveWrapperNames.containsKey(type)) {
      // need to unbox
      return "((" + primitiveWrapperNames.get(type) + ")args[" + position + "])." + type + "Value()";
    }
    
    return "(" + type + ")args[" + position + "]";
  }
  
}
