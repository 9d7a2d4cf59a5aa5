/*
 * Builds Java source text for an expression constructing RootMethodInfo from a Javassist class and
 * method: the quoted class-dot-method name and, if the class file has a SourceFile attribute, its
 * quoted file name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.bytecode.AttributeInfo;
import com.talnolio.xrebel.bundled.javassist.bytecode.ClassFile;
import com.talnolio.xrebel.bundled.javassist.bytecode.SourceFileAttribute;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

public class RootMethodDescriber {

	public static String describeMethod(CtClass ctClass, CtMethod ctMethod) {
		String name = ctClass.getName() + '.' + ctMethod.getName();
		return buildRootInfo(ctClass, name);
	}

	public static String buildRootInfo(CtClass ctClass, String className) {
		String quotedClass = '\"' + className + '\"';
		String fileNameExpr = null;
		ClassFile classFile = ctClass.getClassFile();
		AttributeInfo sourceFileAttribute = classFile.getAttribute("SourceFile");
		if (sourceFileAttribute != null) {
			SourceFileAttribute ca = (SourceFileAttribute) sourceFileAttribute;
			String fileName = ca.getFileName();
			fileNameExpr = "\"" + fileName + "\"";
		}
		// For method bar of com.x.Foo compiled from Foo.java this gives new <RootMethodInfo class
		// name>("com.x.Foo.bar", "Foo.java"); without the attribute the second argument is the
		// literal null.
		return "new " + RootMethodInfo.class.getName() + "(" + quotedClass + ", " + fileNameExpr + ")";
	}

	public static String describeMethod(CtMethod loadedClassMethod) {
		CtClass loadedClass = loadedClassMethod.getDeclaringClass();
		return describeMethod(loadedClass, loadedClassMethod);
	}
}
