/*
 * Wraps one object and uses java.lang.reflect to test its type hierarchy, invoke public
 * no-argument methods by name and read a field declared anywhere up its superclass chain.
 * callChain builds a fresh helper on each intermediate result to follow a slash-separated path of
 * calls, and getKnownInterface is a static search over a class's interfaces and superclasses.
 * Failures in call are logged and rethrown wrapped in a RuntimeException, while getPrivateField
 * logs and returns null.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.com.google.common.base.Splitter;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.util.Set;

public class ReflectionHelper {

	private static final Logger log = LoggerFactory.getLogger("ReflectionHelper");

	private final Object object;

	public ReflectionHelper(Object object) {
		this.object = object;
	}

	public boolean implementsInterface(String interfaceName) {
		return implementsInterface(myClass(), interfaceName);
	}

	/**
	 * Depth-first through each interface and its superinterfaces, then up the superclass chain
	 * until getSuperclass returns null.
	 */
	private static boolean implementsInterface(Class<?> clazz, String interfaceName) {
		for (Class<?> cl : clazz.getInterfaces()) {
			if (cl.getName().equals(interfaceName)) {
				return true;
			}
			if (implementsInterface(cl, interfaceName)) {
				return true;
			}
		}

		if (clazz.getSuperclass() != null && implementsInterface(clazz.getSuperclass(), interfaceName)) {
			return true;
		}

		return false;
	}

	//calls the method on the object by name
	public Object call(String methodName) {
		try {
			// getMethod finds only public methods, inherited ones included, and here only the one
			// with no parameters.
			return myClass().getMethod(methodName).invoke(object);
		} catch (Exception e) {
			log.error("Failed to call method " + methodName + " on object " + myClass().getName(), e);
			throw new RuntimeException(e);
		}
	}

	public boolean extendsClass(String className) {
		// True when the object's own class or any superclass has exactly this binary name;
		// "java.lang.Object" therefore matches every object.
		if (extendsClass(myClass(), className)) {
			return true;
		}

		for (Class<?> cl = myClass().getSuperclass(); cl != null; cl = cl.getSuperclass()) {
			if (extendsClass(cl, className)) {
				return true;
			}
		}

		return false;
	}

	private static boolean extendsClass(Class<?> cl, String className) {
		return cl.getName().equals(className);
	}

	public Object getPrivateField(String fieldName) {
		try {
			Field f = getFieldFromSuperClass(fieldName);
			// Needed to read private fields; any failure returns null, so a missing field and a
			// field holding null look the same to the caller.
			f.setAccessible(true);
			return f.get(object);
		} catch (Exception ex) {
			log.error("Failed to get field " + fieldName + " from object " + myClass().getName());
			return null;
		}
	}

	private Class<?> myClass() {
		return object.getClass();
	}

	private Field getFieldFromSuperClass(String fieldName) throws NoSuchFieldException {
		Class<?> cl = myClass();

		while (cl != null) {
			try {
				// The class nearest the object's own class wins, so a subclass field hides a
				// same-named superclass field.
				return cl.getDeclaredField(fieldName);
			} catch (NoSuchFieldException x) {
				cl = cl.getSuperclass();
			}
		}

		throw new NoSuchFieldException("Did not find the field " + fieldName + " in " + myClass() + " or in any of it's superclasses");
	}

	// calls the "/"-separated chain of no-arg methods, each on the previous result
	public static Object callChain(Object objectToInvokeOn, String methodChain) {
		ReflectionHelper helper = new ReflectionHelper(objectToInvokeOn);
		Object returnObj = null;
		// For "getA/getB" it calls getA() on the object, then getB() on that result, and returns
		// the last result.
		for (String m : Splitter.on("/").split((CharSequence) methodChain)) {
			returnObj = helper.call(m);
			helper = new ReflectionHelper(returnObj);
		}
		return returnObj;
	}

	public static Class<?> getKnownInterface(Class<?> parent, Set<String> knownInterfaces) {
		// Checks each direct interface, then its superinterfaces, before moving to the superclass;
		// returns the first interface whose name is in the set, or null once the chain reaches
		// Object or null.
		if (parent == null || parent == Object.class) {
			return null;
		}
		for (Class<?> intrfc : parent.getInterfaces()) {
			if (knownInterfaces.contains(intrfc.getName())) {
				return intrfc;
			}

			Class<?> subResult = getKnownInterface(intrfc, knownInterfaces);
			if (subResult != null) {
				return subResult;
			}
		}
		return getKnownInterface(parent.getSuperclass(), knownInterfaces);
	}

}
