/*
 * Patches checkAndWrap so that the stream it returns is wrapped in an OutputStreamWrapper.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.OutputStreamWrapper;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public class GzipUtilsCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {

    String writerClassName = OutputStreamWrapper.class.getName();
    String outClassName = XrHttpServletResponse.class.getName();

    // insertAfter runs on normal return, with $_ holding the result; the wrapper replaces it. When
    // the second argument is an XrHttpServletResponse, its interceptor's injection manager is
    // passed to the wrapper.
    cc.getDeclaredMethod("checkAndWrap").insertAfter("{"
        + "  " + writerClassName + " __xr__wrapper = new " + writerClassName + "($_);"
        + "  if ($2 instanceof " + outClassName + ") {"
        + "    __xr__wrapper.__xr__setInjectionManager(((" + outClassName + ") $2)"
        + ".getXRebelInterceptor().getInjectionManager());"
        + "  }"
        + "  $_ = __xr__wrapper;"
        + "}");
  }
}
