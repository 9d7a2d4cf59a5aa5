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
 * Rewrites a method body to route the call through a generated Invoker class and an invocation
 * handler.
 */
public final class MethodProxyGenerator {

	private final static AtomicInteger counter = new AtomicInteger();

	private final static Map<String, String> primitiveWrappers = new HashMap<String, String>();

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

	protected final static Logger log = LoggerFactory.getLogger("JDBC");

	/**
	 * Rewrite the method body (implementation), delegating call to proxy (invoker).
	 *
	 * @param clas
	 *            the class to patch
	 * @param method
	 *            the method to patch
	 * @return {@literal true} if the actual method is instrumented, {@literal false} in other cases
	 */
	public static boolean instrumentMethod(ClassPool classPool, ClassLoader loader, CtClass clas, CtMethod method, String instrumention, String handlerFieldName)
			throws CannotCompileException, NotFoundException {
		// Only public concrete instance methods can be reached through the generated invoker.
		final int mod = method.getModifiers();
		// 0x40 marks bridge methods
		if (Modifier.isNative(mod) || !Modifier.isPublic(mod) || Modifier.isAbstract(mod) || Modifier.isStatic(mod) || (mod & 0x40) != 0) {
			return false;
		}

		boolean returnsVoid = false;
		if (method.getReturnType().equals(CtClass.voidType)) {
			returnsVoid = true;
		}

		try {
			// copy the method to be able to invoke it later
			CtMethod targetMethod = JavassistNames.copyMethod(method);

			// The invoker calls the copied method, which keeps the pre-rewrite body; calling the
			// rewritten one would recurse into the handler.
			String invokerClassName = createInvokerClass(classPool, loader, clas, targetMethod);

			StringBuilder body = new StringBuilder();
			body.append("{ ");
			// The field can be null while a superclass constructor runs, before field initializers
			// execute, so calls fall back to the copied method.
			body.append("  if (" + handlerFieldName + " == null) {");
			body.append("return $0." + targetMethod.getName() + "($$); ");
			body.append("} ");

			// Call the original method directly while the helper is already active
			body.append(" if (" +
					instrumention + ".isActive()) { return $0." + targetMethod.getName() + "($$); } " +
					"\n\n   " +
					QueryCollectionMonitor.class.getName() + ".enter();" +
					"\n  ");
			// Enter is paired with exit in the finally block, so the active flag is cleared even
			// when the handler throws.
			body.append(instrumention + ".enter();\n");
			body.append("   try { \n");
			body.append("     " + Invoker.class.getName() + " proceed = " + invokerClassName + ".getInstance();");

			if (returnsVoid) {
				// no return statement since return type is void
				body.append("    " + handlerFieldName + ".invoke($0, \"" + method.getName() + "\", proceed, $args); ");
			} else {
				body.append("    return ($r) " + handlerFieldName + ".invoke($0, \"" + method.getName() + "\", proceed, $args); ");
			}

			body.append(" } " +
					" finally { " +
					"   " + QueryCollectionMonitor.class.getName() + ".exit(); " +
					"   " + instrumention + ".exit(); " +
					" } }");

			method.setBody(body.toString());
			return true;
		} catch (Exception e) {
			log.error("Failed to generate proxy for " + clas.getName() + "." + method.getName(), e);
		}
		return false;
	}

	private static String createInvokerClass(ClassPool classPool, ClassLoader loader, CtClass clas, CtMethod method)
			throws NotFoundException, CannotCompileException {

		String className = invokerClassName(clas, method);
		// Each class name includes a fresh counter value, so repeated patching of the same method
		// never collides.
		CtClass ctc = classPool.makeClass(className);
		ctc.setInterfaces(classPool.get(new String[] {Invoker.class.getName()}));

		String interfaze = clas.getName();
		// The invoker lives in another package and cannot name a non-public or nested class, so it
		// casts to a generated public interface instead.
		if (!Modifier.isPublic(clas.getModifiers()) || clas.getDeclaringClass() != null) {
			// found a package level (default scope) class or a nested (inner) class so we need to create an interface
			interfaze = createInterfaceForMethod(classPool, loader, clas, method);
		}

		// add the default constructor to our invoker proxy class
		ctc.addConstructor(CtNewConstructor.defaultConstructor(ctc));

		// add a static getter to our invoker proxy class to return the instance
		ctc.addField(CtField.make("private static " + ctc.getName() + " instance;", ctc));

		// The lazy singleton is not synchronized; a race can only create an extra stateless
		// instance.
		ctc.addMethod(CtNewMethod.make(
				"public static " + ctc.getName() + " getInstance(){" +
						"  if (instance == null) { instance = new " + ctc.getName() + "(); } " +
						"return instance; }", ctc));

		// add the invoke() method to our invoker proxy class
		String primitiveReturnTypeName = method.getReturnType().getName();
		boolean returnsVoid = primitiveReturnTypeName.equals("void");
		StringBuilder invoke = new StringBuilder()
				.append(" public Object invoke(Object obj, Object[] args) { ")
				.append(String.format(" %s underlying = (%s) obj; ", interfaze, interfaze));

		if (returnsVoid) {
			invoke
					.append("   underlying.").append(method.getName()).append("(")
					.append(argumentList(method))
					.append("); ")
					.append("return null; ");

		} else {
			invoke
					.append("   ")
					.append(primitiveReturnTypeName).append(" answer = ")
					.append("underlying.").append(method.getName()).append("(")
					.append(argumentList(method))
					.append("); ")
					.append("return ").append(boxedExpression(method.getReturnType(), "answer")).append("; ");
		}
		invoke.append(" }");

		ctc.addMethod(CtNewMethod.make(invoke.toString(), ctc));
		// The invoker is defined in the target class's loader so it can see that class.
		classPool.toClass(ctc, loader, null);

		return className;
	}

	private static String createInterfaceForMethod(ClassPool classPool, ClassLoader loader, CtClass clas, CtMethod method)
			throws CannotCompileException, NotFoundException {

		CtClass interfaze = classPool.makeInterface(invokerClassName(clas, method));
		interfaze.addMethod(CtNewMethod.abstractMethod(method.getReturnType(), method.getName(), method.getParameterTypes(), method.getExceptionTypes(), interfaze));

		// The interface is added to the patched class so the invoker's cast succeeds.
		clas.addInterface(interfaze);
		classPool.toClass(interfaze, loader, null);
		return interfaze.getName();
	}

	private static String invokerClassName(CtClass clas, CtMethod method) {
		String suffix = String.valueOf(counter.incrementAndGet());
		// For example class a.B, method run and counter 7 give
		// "com.talnolio.xrebel.runtime.a.B$inv7__run".
		return "com.talnolio.xrebel.runtime." + clas.getName() + '$' + "inv" + suffix + "__" + method.getName();
	}

	private static String boxedExpression(CtClass returnType, String expression) {
		String returnTypeName = returnType.getName();
		if (primitiveWrappers.containsKey(returnTypeName)) {
			// Primitives are boxed because invoke returns Object, e.g. int answer becomes
			// Integer.valueOf((int)answer).
			return primitiveWrappers.get(returnTypeName) + ".valueOf((" + returnTypeName + ")" + expression + ")";
		}
		return expression;
	}

	private static String argumentList(CtMethod method) throws NotFoundException {
		StringBuilder buf = new StringBuilder();
		CtClass[] params = method.getParameterTypes();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(argumentExpression(i, params[i].getName()));
		}
		return buf.toString();
	}

	/** Builds the expression that reads argument {@code index} from the args array. */
	private static String argumentExpression(int index, String typeStr) {
		// unbox primitives from their wrapper types
		if (primitiveWrappers.containsKey(typeStr)) {
			// Primitive parameters arrive boxed in args, e.g. an int at index 2 becomes
			// ((Integer)args[2]).intValue().
			return "((" + primitiveWrappers.get(typeStr) + ")args[" + index + "])." + typeStr + "Value()";
		}
		return "(" + typeStr + ")args[" + index + "]";
	}
}
