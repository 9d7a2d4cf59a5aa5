package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * <p>Passes the statement to result sets created by fromMessage</p>
 * <p>
 * Applied to {@code com.datastax.driver.core.ArrayBackedResultSet}
 */
public class ArrayBackedResultSetCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, final ClassLoader loader, CtClass clazz)
	  throws CannotCompileException, NotFoundException {

		// Lets the injected source use short names such as Statement and ArrayBackedResultSet.
		pool.importPackage("com.datastax.driver.core");

		// create a place for statement
		CtMethod setStatement = CtMethod.make("public void __xr__setStatement(Statement statement) {}", clazz);
		// Added with an empty body; this processor makes fromMessage call it but adds no storage
		// for the statement.
		clazz.addMethod(setStatement);

		// copy fromMessage
		CtMethod fromMessage = clazz.getDeclaredMethod("fromMessage");
		// The copy keeps the original logic under another name so the new body can delegate to it.
		CtMethod copy = JavassistNames.copyMethod(fromMessage);

		// now implement statement transfer logic
		String body =
		  "{" +
			"  ArrayBackedResultSet result = " + copy.getName() + "($$);" +
			"  result.__xr__setStatement($" + (copy.getParameterTypes().length) + ");" +
			"  return result;" +
			"}";

		fromMessage.setBody(body);
	}
}
