/*
 * Instruments the older annotation handler resolver so that each mapping it selects is reported
 * with the combined patterns it computed. Inside resolveHandlerMethod, each non-null
 * getCombinedPattern result is stored together with that call's first argument. When
 * bestMatchedPath or bestMatchedPattern is called on one of the two inner mapping info types, the
 * stored pairs are drained. They are then passed with that object to discoverMapping before the
 * original call proceeds.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.SpringMvcMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.ThreadLocalStringMap;
import com.talnolio.xrebel.JavassistNames;

public class ServletHandlerMethodResolverCBP extends JavassistClassBytecodeProcessor {
  /**
   * Discovery is triggered only by calls whose declaring class matches one of these names, so
   * same-named methods on other types are skipped.
   */
  private static final String requestMappingInfoClassName = JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestMappingInfo");
  private static final String requestSpecificMappingInfoClassName = JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestSpecificMappingInfo");
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Collects combined patterns during one resolveHandlerMethod run until a best-match call hands
    // them over.
    clazz.addField(CtField.make("private final " + ThreadLocalStringMap.class.getName() + " __xr__userDefinedPatterns = new " + ThreadLocalStringMap.class.getName() + "();", clazz));

    // Required: if the class lacks resolveHandlerMethod, process throws NotFoundException after
    // the field was already added.
    CtMethod resolveHandlerMethod = clazz.getDeclaredMethod("resolveHandlerMethod");

    // Without getCombinedPattern declared here, no clear is inserted at entry, though the editor
    // below still rewrites any getCombinedPattern call it finds.
    if (hasCombinedPatternMethod(clazz)) {
      resolveHandlerMethod.insertBefore("__xr__userDefinedPatterns.clear();");
    }

    resolveHandlerMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall method) throws CannotCompileException {
        if ("getCombinedPattern".equals(method.getMethodName())) {
          // A null combined pattern is passed through unchanged but not recorded.
          method.replace("{ " +
              "String combined = $proceed($$);" +
              " if (combined != null) { " +
              "   __xr__userDefinedPatterns.add(combined, $1); " +
              " }" +
              " $_ = combined;}");
        } else if ("bestMatchedPath".equals(method.getMethodName()) && requestMappingInfoClassName.equals(method.getClassName())) {
          // $0 is the mapping info being queried. removeAll hands over the stored pairs and
          // empties the store, so each report carries only pairs gathered since the previous one.
          method.replace("{ " +
              SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($0, __xr__userDefinedPatterns.removeAll()); $_ = $proceed($$);" +
              "}");
        } else if ("bestMatchedPattern".equals(method.getMethodName()) && requestSpecificMappingInfoClassName.equals(method.getClassName())) {
          method.replace("{ " +
              SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($0, __xr__userDefinedPatterns.removeAll()); $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }

  /**
   * Only methods declared on this class count, because getDeclaredMethod does not search
   * superclasses.
   */
  private boolean hasCombinedPatternMethod(CtClass clazz) {
    try {
      clazz.getDeclaredMethod("getCombinedPattern");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

}
