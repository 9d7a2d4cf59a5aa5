/*
 * Picks JDBC implementation classes as they load and rewrites chosen public methods so each call
 * goes through an invocation handler. process filters first: known proxy and pool wrapper classes
 * are always skipped. After that, in dynamic mode a hierarchy builder decides; otherwise a fixed
 * set of class names decides, or every class passes when no names were given. Only accepted
 * classes go on to super.process. transform adds a handler field, filled from the SpyRegistry
 * getter for the spy type, and passes each declared method whose name is accepted to
 * MethodProxyGenerator.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.SdkBytecodeProcessor;
import com.talnolio.xrebel.sql.helper.SpyRegistry;
import com.talnolio.xrebel.sql.helper.XRInvocationHandler;
import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.JavassistNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instruments JDBC {@link java.sql.Statement} and {@link java.sql.ResultSet} implementations with spies.
 */
public class JdbcSpyTransformer extends SdkBytecodeProcessor {

	/**
	 * The constant's name builds both the SpyRegistry getter name and the injected handler field
	 * name.
	 */
	public enum SpyType {
		Statement, ResultSet
	}

	private static final Logger log = LoggerFactory.getLogger("JDBC");

	/**
	 * Slash-separated internal names, so "a.b.C" is stored as "a/b/C" to match the className given
	 * to process; null in dynamic mode or when no names were given.
	 */
	private final Set<String> includedClassNames;
	private final ClassHierarchyBuilder hierarchyBuilder;
	private final Set<String> patchedMethodNames;
	private final Class<?> targetClass;
	private final Class<?> helperClass;
	private final String spyGetterName;
	private final String handlerFieldName;

	public JdbcSpyTransformer(Class<?>[] interfaceNames, String[] classNames, String[] methodNames, Class<?> helperClass, boolean dynamicApply, SpyType spyType) {
		// Only the first interface is kept, for log messages, so the array must not be empty.
		this.targetClass = interfaceNames[0];
		this.helperClass = helperClass;
		if (dynamicApply) {
			includedClassNames = null;
			hierarchyBuilder = ProxyClassFilter.createHierarchyBuilder(interfaceNames, classNames);
		} else if (classNames != null) {
			includedClassNames = new HashSet<String>();
			for (String klass : classNames) {
				includedClassNames.add(klass.replace('.', '/'));
			}
			hierarchyBuilder = null;
		} else {
			includedClassNames = null;
			hierarchyBuilder = null;
		}

		patchedMethodNames = new HashSet<String>();
		for (String methodName : methodNames) {
			patchedMethodNames.add(methodName);
		}
		// For example, SpyType.Statement gives "getStatementSpy".
		spyGetterName = "get" + spyType + "Spy";
		handlerFieldName = JavassistNames.withXRebelPrefix(spyType.name());
	}

	@Override
	public byte[] process(ClassLoader loader, String className, byte[] bytes) {
		// Checked before any inclusion rule, so wrappers are never patched even when they
		// implement the target interface.
		if (ProxyClassFilter.isJdbcProxy(className)) {
			return null;
		}
		if (hierarchyBuilder != null) {
			// The left value tells whether the class belongs to the target hierarchy; a false
			// value rejects it.
			if (!hierarchyBuilder.checkAndUpdateAndReport(bytes).left) {
				return null;
			}
		} else if (includedClassNames != null && !includedClassNames.contains(className)) {
			return null;
		}
		return super.process(loader, className, bytes);
	}

	/**
	 * Patches the given JDBC implementation class.
	 */
	@Override
	public boolean transform(ClassPool classPool, ClassLoader loader, CtClass clas) throws CannotCompileException {
		// Interfaces have no method bodies to rewrite.
		if (clas.isInterface()) {
			return false;
		}
		// A null loader means the boot class loader, and generated invoker classes are defined
		// through the given loader.
		if (loader == null) {
			log.warn("Cannot patch {} class '{}' in boot class loader.", targetClass.getSimpleName(), clas.getName());
			return false;
		}

		// The initializer runs for each new instance; generated bodies call the copied original
		// method directly while this field is null.
		clas.addField(CtField.make("private final " + XRInvocationHandler.class.getName() + " " + handlerFieldName + " = "
				+ SpyRegistry.class.getName() + "." + spyGetterName + "();", clas));

		// Capacity is zero when trace is off, and ignoredMethods then stays empty.
		List<String> patchedMethods = new ArrayList<String>(log.isTraceEnabled() ? 16 : 0);
		List<String> ignoredMethods = new ArrayList<String>(log.isTraceEnabled() ? 16 : 0);
		for (CtMethod method : clas.getDeclaredMethods()) {
			String methodName = method.getName();
			try {
				if (isPatchedMethod(methodName) && MethodProxyGenerator.instrumentMethod(classPool, loader, clas, method, helperClass.getName(), handlerFieldName)) {
					patchedMethods.add(methodName);
				} else if (log.isTraceEnabled()) {
					ignoredMethods.add(methodName);
				}
			} catch (NotFoundException e) {
				log.warn("Failed to patch method", e);
			}
		}
		log.trace("For class '{}' skipped methods {}", clas.getName(), ignoredMethods);
		log.trace("For class '{}' patched methods {}", clas.getName(), patchedMethods);
		return true;
	}

	/**
	 * ResultSetTransformer overrides this to accept every name.
	 */
	protected boolean isPatchedMethod(String methodName) {
		return patchedMethodNames.contains(methodName);
	}

	protected static Class<?> loadSystemClass(String name) throws ClassNotFoundException {
		return ClassLoader.getSystemClassLoader().loadClass(name);
	}
}
