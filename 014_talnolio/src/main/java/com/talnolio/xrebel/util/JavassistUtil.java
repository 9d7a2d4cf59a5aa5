/*
 * Static helpers over the bundled Javassist API that look up classes, constructors, methods and
 * fields in a ClassPool or CtClass, mostly turning lookup failures into false or null rather than
 * exceptions. Several lookups accept a null class, so a result of getFirstExistingClass can be
 * passed straight into getFirstExistingField, getFirstExistingMethod or getDeclaredConstructor.
 * The ExprEditor subclasses and callsMethod scan or rewrite method-call expressions in bytecode,
 * and the modifier helpers change field flags. The import helpers add packages used by a class or
 * signature to the pool's imports, so later source snippets can use short type names. No state is
 * kept between calls except the match counter inside each validating editor.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtBehavior;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.ConstPool;
import com.talnolio.xrebel.bundled.javassist.bytecode.MethodInfo;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utility and helper methods for working with Javassist classes, methods and fields.
 */
public final class JavassistUtil {

	public static void init() {
	}

	/**
	 * getOrNull gives null for an unknown name; any runtime failure during lookup also counts as
	 * absent.
	 */
	public static boolean hasClass(ClassPool pool, String name) {
		try {
			return pool.getOrNull(name) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}
	
	/**
	 * A null class gives false; a lookup by name alone matches any overload, and NotFoundException
	 * or any runtime failure becomes false.
	 */
	public static boolean hasDeclaredMethod(CtClass declaringClass, String methodName) {
		try {
			return declaringClass != null && declaringClass.getDeclaredMethod(methodName) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * pool.get(String[]) resolves every parameter type name, so one unknown parameter type makes
	 * the answer false just as a missing method does; a null declaringClass fails inside and is
	 * caught as a RuntimeException, also giving false.
	 */
	public static boolean hasDeclaredMethod(ClassPool pool, CtClass declaringClass, String methodName, String[] paramTypeNames) {
		try {
			CtMethod method = declaringClass.getDeclaredMethod(methodName, pool.get(paramTypeNames));
			return method != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}
	
	/**
	 * The class is resolved in the pool first; an unknown class name throws NotFoundException and
	 * so also yields false.
	 */
	public static boolean hasDeclaredMethod(ClassPool pool, String declaringClassName, String methodName) {
		try {
			CtClass declaringClass = pool.get(declaringClassName);
			return declaringClass != null && declaringClass.getDeclaredMethod(methodName) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	public static boolean hasDeclaredMethod(ClassPool pool, String declaringClassName, String methodName, String[] paramTypeNames) {
		try {
			CtClass declaringClass = pool.get(declaringClassName);
			return declaringClass != null && declaringClass.getDeclaredMethod(methodName, pool.get(paramTypeNames)) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * An empty paramTypeNames asks for the no-argument constructor; an unknown class or parameter
	 * type yields false.
	 */
	public static boolean hasDeclaredConstructor(ClassPool pool, String declaringClassName, String... paramTypeNames) {
		try {
			CtClass declaringClass = pool.get(declaringClassName);
			return declaringClass != null && declaringClass.getDeclaredConstructor(pool.get(paramTypeNames)) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * Resolves the class and delegates; NotFoundException for an unknown class name becomes null.
	 */
	public static CtConstructor getDeclaredConstructor(ClassPool pool, String declaringClassName, String... paramTypeNames) {
		try {
			return getDeclaredConstructor(pool.get(declaringClassName), paramTypeNames);
		} catch (NotFoundException e) {
			return null;
		} catch (RuntimeException ex) {
			return null;
		}		
	}

	public static CtConstructor getDeclaredConstructor(CtClass declaringClass, String... paramTypeNames) {
		try {
			if (declaringClass == null) { // make the method work with getFirstExistingClass()
				return null;
			}
			// Parameter types are resolved in the class's own pool, not in a caller-supplied one.
			return declaringClass.getDeclaredConstructor(declaringClass.getClassPool().get(paramTypeNames));
		} catch (NotFoundException e) {
			return null;
		} catch (RuntimeException ex) {
			return null;
		}		
	}

	/**
	 * Uses getMethods() instead of a declared lookup, so methods inherited from superclasses and
	 * interfaces count too; a null class ends in a caught runtime failure and false.
	 */
	public static boolean hasMethod(CtClass declaringClass, String methodName) {
		try {
			CtMethod[] methods = declaringClass.getMethods();
			for (CtMethod m : methods) {
				if (methodName.equals(m.getName())) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}

		return false;
	}

	/**
	 * The descriptor is handed to CtClass.getMethod, which searches inherited methods as well; not
	 * found or any runtime failure gives false.
	 */
	public static boolean hasMethod(CtClass declaringClass, String methodName, String returnTypeDescriptor) {
		try {
			return declaringClass.getMethod(methodName, returnTypeDescriptor) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * Tries each name in order and returns the first the pool resolves, e.g. for ("a.Old",
	 * "a.New") where only a.New exists it returns a.New; null when none resolve or no names are
	 * given. Only NotFoundException is caught, so a runtime failure reaches the caller.
	 */
	public static CtClass getFirstExistingClass(ClassPool pool, String... classNames) {
		for (String className : classNames) {
			try {
				return pool.get(className);
			} catch (NotFoundException e) {
			}
		}
		return null;
	}

	/**
	 * Returns the field for the first name the class itself declares; inherited fields are not
	 * counted, and null is returned if no name matches.
	 */
	public static CtField getFirstExistingField(CtClass declaringClass, String... fieldNames) {
		if (declaringClass == null) { // makes it work with getFirstExistingClass()
			return null;
		}
		for (String fieldName : fieldNames) {
			try {
				return declaringClass.getDeclaredField(fieldName);
			} catch (NotFoundException e) {
			}
		}
		return null;
	}

	/**
	 * Same first-match rule for declared methods; each name matches any overload of that name.
	 */
	public static CtMethod getFirstExistingMethod(CtClass declaringClass, String... methodNames) {
		if (declaringClass == null) { // makes it work with getFirstExistingClass()
			return null;
		}
		for (String methodName : methodNames) {
			try {
				return declaringClass.getDeclaredMethod(methodName);
			} catch (NotFoundException e) {
			}
		}
		return null;
	}

	/**
	 * A non-null method is returned unchanged, so calls can be chained with the previous result to
	 * try alternative signatures until one is found. Otherwise the Class argument types are turned
	 * into names and looked up, and any failure leaves the result null.
	 */
	public static CtMethod getFirstExistingMethod(CtMethod method, ClassPool pool, CtClass declaringClass,
	                                              String methodName, Class<?>... argTypes) {
		if (method == null) {
			try {
				String[] names = new String[argTypes.length];
				for (int i = 0; i < names.length; i++) {
					names[i] = argTypes[i].getName();
				}
				return getFirstExistingMethod(null, pool, declaringClass, methodName, names);
			} catch (Exception e) {
			}
		}
		return method;
	}

	public static CtMethod getFirstExistingMethod(CtMethod method, ClassPool pool, CtClass declaringClass,
	                                              String methodName, String... argTypes) {
		if (method == null) {
			try {
				// All parameter types must resolve and match exactly; every exception, including
				// an unknown type, is swallowed and the null method is returned.
				return declaringClass.getDeclaredMethod(methodName, pool.get(argTypes));
			} catch (Exception e) {
			}
		}
		return method;
	}

	/**
	 * True only if the class itself declares the field; a null class is caught and gives false.
	 */
	public static boolean hasDeclaredField(CtClass declaringClass, String fieldName) {
		try {
			declaringClass.getDeclaredField(fieldName);
			return true;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	public static boolean hasDeclaredField(ClassPool pool, String declaringClassName, String fieldName) {
		try {
			CtClass declaringClass = pool.get(declaringClassName);
			return declaringClass != null && declaringClass.getDeclaredField(fieldName) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * Only NotFoundException is mapped to null here; runtime failures reach the caller.
	 */
	public static CtField getDeclaredField(CtClass declaringClass, String fieldName) {
		try {
			return declaringClass.getDeclaredField(fieldName);
		} catch (NotFoundException e) {
			return null;
		}
	}

	public static boolean hasMethodOnField(CtClass declaringClass, String fieldName, String methodName,
	                                       String... argTypes) {
		try {
			// getField also finds inherited fields; the method must be declared on the field's
			// declared type, with argument types resolved in declaringClass's pool.
			return declaringClass.getField(fieldName).getType().getDeclaredMethod(methodName, declaringClass.getClassPool().get(argTypes)) != null;
		} catch (NotFoundException e) {
			return false;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/**
	 * Walks depth-first through each direct interface and its superinterfaces, then repeats on the
	 * superclass, stopping before java.lang.Object. The class's own name is never compared, and an
	 * unresolvable supertype throws NotFoundException to the caller.
	 */
	public static boolean implementsInterface(CtClass super1, String interfaceClass) throws NotFoundException {
		for (CtClass cc : super1.getInterfaces()) {
			if (cc.getName().equals(interfaceClass)) {
				return true;
			}
			if (implementsInterface(cc, interfaceClass)) {
				return true;
			}
		}
		CtClass sup = super1.getSuperclass();
		if (sup != null && !sup.getName().equals(Object.class.getName())) {
			return implementsInterface(sup, interfaceClass);
		}
		return false;
	}

	/**
	 * Returns null when the method or any parameter type is missing; runtime failures still
	 * propagate.
	 */
	public static CtMethod getDeclaredMethod(CtClass declaringClass, String methodName, String... paramTypeNames) {
		try {
			return declaringClass.getDeclaredMethod(methodName, declaringClass.getClassPool().get(paramTypeNames));
		} catch (NotFoundException e) {
			return null;
		}
	}

	/**
	 * @param methodDescriptor prefix of the method's descriptor
	 */
	public static CtMethod getDeclaredMethodByDescriptor(CtClass declaringClass, String methodName,
	                                                     String methodDescriptor) throws NotFoundException {
		// Matches by prefix, so "(Ljava/lang/String;)" finds the overload taking one String
		// whatever it returns; the first match in getDeclaredMethods order wins, and no match
		// throws NotFoundException carrying the method name.
		for (CtMethod m : declaringClass.getDeclaredMethods(methodName)) {
			if (m.getSignature().startsWith(methodDescriptor)) {
				return m;
			}
		}
		throw new NotFoundException(methodName);
	}

	public static CtMethod getDeclaredMethod(CtClass declaringClass, String methodName) {
		try {
			return declaringClass.getDeclaredMethod(methodName);
		} catch (NotFoundException e) {
			return null;
		}
	}

	/**
	 * Maps each Class to Class.getName and defers to the String overload, so an unknown type
	 * yields null.
	 */
	public static CtMethod getDeclaredMethod(CtClass declaringClass, String methodName, Class<?>... paramTypes) {
		String[] paramTypeNames = new String[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			paramTypeNames[i] = paramTypes[i].getName();
		}
		return getDeclaredMethod(declaringClass, methodName, paramTypeNames);
	}

	/**
	 * Makes use of {@link ExprEditor} easier by filtering only method call exprs:
	 * every call to the given method is replaced with the given statement.
	 */
	public static class MethodCallReplaceEditor extends ExprEditor {

		private final String methodName;
		private final String replaceStatement;

		public MethodCallReplaceEditor(String methodName, String replaceStatement) {
			this.methodName = methodName;
			this.replaceStatement = replaceStatement;
		}

		public void edit(MethodCall call) throws CannotCompileException {
			// Matches on the method name only, so calls to same-named methods on any class and
			// with any parameters are replaced.
			if (call.getMethodName().equals(methodName)) {
				call.replace(replaceStatement);
			}
		}
	}

	/**
	 * Works like MethodCallReplaceEditor but counts replacements and turns a count other than the
	 * expected one into a compile failure.
	 */
	private static class ValidatingMethodCallReplaceEditor extends ExprEditor {

		private final String methodName;
		private final String replaceStatement;
		private final int expectedMatchCount;
		/**
		 * Kept on the instance and never reset, so each doit check sees the total across every
		 * method this editor has processed.
		 */
		private int matchCount = 0;

		public ValidatingMethodCallReplaceEditor(String methodName, String replaceStatement, int expectedMatchCount) {
			this.methodName = methodName;
			this.replaceStatement = replaceStatement;
			this.expectedMatchCount = expectedMatchCount;
		}

		public void edit(MethodCall call) throws CannotCompileException {
			if (call.getMethodName().equals(methodName)) {
				matchCount++;
				call.replace(replaceStatement);
			}
		}

		public boolean doit(CtClass clazz, MethodInfo info) throws CannotCompileException {
			// super.doit visits every expression and calls edit, so the count is complete only
			// after it returns.
			boolean result = super.doit(clazz, info);
			if (matchCount != expectedMatchCount) {
				throw new CannotCompileException("Expected " + expectedMatchCount + " method calls to " + methodName +
				        " in " + clazz.getName() + "#" + info +
				        ", found " + matchCount);
			}
			return result;
		}
	}

	/**
	 * A copy of the {@link MethodCallReplaceEditor} which fails if the number of matched methods
	 * was different than the default of 1.
	 */
	public static ExprEditor strictMethodCallReplacer(String methodName, String replaceStatement) {
		// A new editor is built on every call, so its match count starts at zero.
		return new ValidatingMethodCallReplaceEditor(methodName, replaceStatement, 1);
	}

	/**
	 * Checks whether the method is accessible by the caller of this code, taking its class declaration and super-classes into account.
	 */
	public static boolean isMethodVisible(CtClass cc, String methodName) {
		// Walks from cc up the superclass chain; a method found on cc itself counts whatever its
		// modifiers, while one found on a superclass counts only if not private. For example, a
		// private foo declared only in the parent and nowhere higher gives false once the chain
		// ends at null.
		CtClass dc = cc;
		while (dc != null) {
			try {
				CtMethod method = dc.getDeclaredMethod(methodName);
				int mods = method.getModifiers();
				if (dc == cc) {
					return true; // we were in the declaring class
				}
				if (!Modifier.isPrivate(mods)) {
					return true; // private ones are unusable for us
				}
			} catch (NotFoundException e) {
				// do nothing
			}

			try {
				// An unresolvable superclass ends the search with false.
				dc = dc.getSuperclass();
			} catch (NotFoundException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Same walk for fields: one declared on cc counts regardless of modifiers, one on a superclass
	 * only if it is not private.
	 */
	public static boolean isFieldVisible(CtClass cc, String fieldName) {
		CtClass dc = cc;
		while (dc != null) {
			try {
				CtField field = dc.getDeclaredField(fieldName);
				int mods = field.getModifiers();
				if (dc == cc) {
					return true; // we were in the declaring class
				}
				if (!Modifier.isPrivate(mods)) {
					return true; // private ones are unusable for us
				}
			} catch (NotFoundException e) {
				// do nothing
			}

			try {
				dc = dc.getSuperclass();
			} catch (NotFoundException e) {
				return false;
			}
		}

		return false;
	}

	public static void removeFinalModifer(CtClass owner, String fieldName) {
		try {
			CtField field = owner.getDeclaredField(fieldName);
			// Clears only the FINAL bit and keeps every other modifier; a missing field is
			// silently ignored.
			field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
		} catch (NotFoundException ignore) {
		}
	}

	public static void makeFieldPublic(CtClass owner, String fieldName) {
		try {
			CtField field = owner.getDeclaredField(fieldName);
			// Modifier.setPublic sets the public flag and clears private and protected; a missing
			// field is ignored.
			field.setModifiers(Modifier.setPublic(field.getModifiers()));
		} catch (NotFoundException ignore) {
		}
	}
	
	public static void addLocalForParameter(CtMethod method, int parameterNumber, String localName)
	        throws NotFoundException, CannotCompileException {
		// parameterNumber is 1-based to match $1, $2 in Javassist source: for 2 the local gets the
		// second parameter's type and is assigned $2 at method entry, holding the value passed in
		// before the body can change it. A value of 0, or one past the parameter count, throws
		// ArrayIndexOutOfBoundsException.
		method.addLocalVariable(localName, method.getParameterTypes()[parameterNumber - 1]);
		method.insertBefore(localName + " = $" + parameterNumber + ";");
	}

	public static void createMethodStopWatch(CtMethod method, String stopWatchName, String stopwatchLabel)
		throws CannotCompileException, NotFoundException {
	}

	public static boolean callsMethod(CtMethod cm, final String methodName) throws CannotCompileException {
		// A one-element array lets the anonymous editor set the flag, since captured locals must
		// be effectively final.
		final boolean[] matchAt = {false};
		// The editor never calls replace, so instrument only visits the calls; a name match on any
		// declaring class sets the flag.
		cm.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals(methodName)) {
					matchAt[0] = true;
				}
			}
		});
		return matchAt[0];
	}
	
	public static void importUsedPackage(ClassPool cp, CtClass clazz) {
		// The set starts with the pool's existing imports so each package is imported at most
		// once.
		final Set<String> packages = new HashSet<String>(); 
		for (Iterator<String> iter = cp.getImportedPackages(); iter.hasNext();) {
			packages.add(iter.next());
		}
		// null and "" are added up front so they can never count as new packages.
		packages.add(null);
		packages.add("");
		ConstPool pool = clazz.getClassFile().getConstPool();
		for (String name : pool.getClassNames()) {
			// Names with no slash, or with only a leading one, are skipped; a class in the default
			// package has no slash.
			if (name.lastIndexOf('/') > 0) {
				int dim = 0;
				// Counts leading '[' plus an 'L' right after one: for "[Lcom/foo/Bar;" dim becomes
				// 2 and the text up to the last slash gives "com.foo", while for "com/foo/Bar" dim
				// stays 0.
				for (int i = 0; name.charAt(i) == '[' || i > 0 && name.charAt(i) == 'L' && name.charAt(i-1) == '['; i++, dim++) {}
				String pkg = name.substring(dim, name.lastIndexOf('/')).replace('/', '.');
				if (packages.add(pkg)) {
					// java.* packages are recorded in the set but never imported.
					if (!pkg.startsWith("java.")) {
						cp.importPackage(pkg);
					}
				}
			}
		}
	}

	/**
	 * Adds the packages of the parameter types and, for methods, of the return type
	 * of the behavior to the class pool's imports.
	 */
	public static void importSignatureUsedPackage(ClassPool pool, CtBehavior behavior) throws NotFoundException {
		final Set<String> packages = new HashSet<String>(); 
		for (Iterator<String> iter = pool.getImportedPackages(); iter.hasNext();) {
			packages.add(iter.next());
		}
		packages.add(null);
		packages.add("");
		// Each parameter type's package is imported the first time it is seen; a null or empty
		// package name is already in the set and is skipped.
		for (CtClass ct : behavior.getParameterTypes()) {
			if (packages.add(ct.getPackageName())) {
				pool.importPackage(ct.getPackageName());
			}
		}
		// Constructors have no return type, so only a CtMethod's return type is considered.
		if (behavior instanceof CtMethod && packages.add(((CtMethod)behavior).getReturnType().getPackageName())) {
			pool.importPackage(((CtMethod)behavior).getReturnType().getPackageName());
		}
	}

	/**
	 * Takes the text after the last ")L" up to, but not including, the final character, so
	 * "(I)Ljava/lang/Exception;" yields "java.lang.Exception".
	 */
	public static String getReturnTypeFromSignature(String signature) {
		// "(I)Ljava/lang/Exception;"
		return signature.substring(signature.lastIndexOf(")L") + 2, signature.length() - 1).replace('/', '.');
	}

}
