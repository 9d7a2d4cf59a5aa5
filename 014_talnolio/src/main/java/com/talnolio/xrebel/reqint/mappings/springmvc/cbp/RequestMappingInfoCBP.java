/*
 * Makes a Spring MVC RequestMappingInfo class implement XRebelRequestMappingInfo by adding
 * accessors for its HTTP methods, URL patterns and raw patterns condition. The two
 * getDeclaredField probes run before anything is added, so a class lacking either field is left
 * unchanged, and the catch turns that case into a silent skip.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelRequestMappingInfo;
import com.talnolio.xrebel.util.JavassistUtil;

public class RequestMappingInfoCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      cc.getDeclaredField("methodsCondition");
      cc.getDeclaredField("patternsCondition");

      cc.addInterface(cp.getCtClass(XRebelRequestMappingInfo.class.getName()));

      // A null methodsCondition yields an empty set rather than null.
      cc.addMethod(CtNewMethod.make("public java.util.Set __xr__getMethods() {"
          + "  if (methodsCondition != null) {"
          + "    return methodsCondition.getMethods();"
          + "  }"
          + "  return java.util.Collections.emptySet();"
          + "}", cc));
      cc.addMethod(CtNewMethod.make("public java.util.Set __xr__getPatterns() {"
          + (JavassistUtil.hasDeclaredField(cc, "pathPatternsCondition") ? ("  if (pathPatternsCondition != null) {" + "    return pathPatternsCondition.getPatternValues();" + "  }") : "")
          + "  if (patternsCondition != null) {"
          + "    return patternsCondition.getPatterns();"
          + "  }"
          + "  return java.util.Collections.emptySet();"
          + "}", cc));
      // Returns the condition object itself, untyped, so no Spring type appears in the added
      // method's signature.
      cc.addMethod(CtNewMethod.make("public java.lang.Object __xr__getPatternsCondition() {"
          + "  return patternsCondition;"
          + "}", cc));
    } catch (NotFoundException e) {
      // not supported
    }
  }

}
