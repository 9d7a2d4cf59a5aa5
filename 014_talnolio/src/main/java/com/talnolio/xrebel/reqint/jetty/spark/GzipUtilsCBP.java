/*
 * Rewrites the target class's checkAndWrap method with Javassist so that whatever it returns is
 * wrapped in an OutputStreamWrapper. When the method's second argument is an
 * XrHttpServletResponse, the wrapper also receives that response's injection manager.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.OutputStreamWrapper;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public class GzipUtilsCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
		String resturnValueType = OutputStreamWrapper.class.getName();
		String targetParamType = XrHttpServletResponse.class.getName();
		CtMethod checkAndWrap = clazz.getDeclaredMethod("checkAndWrap");
		// In insertAfter code, $_ holds the original return value and $2 the second argument.
		// Reassigning $_ at the end is what makes the wrapper the value returned.
		String methodCode = "{" +
				"  " + resturnValueType + " __xr__wrapper = new " + resturnValueType + "($_);" +
				"  if ($2 instanceof " + targetParamType + ") {" +
				"    __xr__wrapper.__xr__setInjectionManager((("+ targetParamType + ") $2).getXRebelInterceptor().getInjectionManager());" +
				"  }" +
				"  $_ = __xr__wrapper;" +
				"}";
		checkAndWrap.insertAfter(methodCode);
	}

}
