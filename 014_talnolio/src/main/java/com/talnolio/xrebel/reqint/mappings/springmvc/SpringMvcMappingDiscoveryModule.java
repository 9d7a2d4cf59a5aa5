/*
 * Hooks six Spring MVC classes at boot, each with its own bytecode processor. They cover both the
 * older annotation handler adapter and the handler-method mapping classes. Instrumented code in
 * those classes calls the static discoverMapping. That method converts the mapping object and the
 * captured variable patterns through one shared discoverer and registers the result via the base
 * module.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.springmvc.cbp.AbstractHandlerMethodMappingCBP;
import com.talnolio.xrebel.reqint.mappings.springmvc.cbp.InnerMappingInfoCBP;
import com.talnolio.xrebel.reqint.mappings.springmvc.cbp.InnerSpecificMappingInfoCBP;
import com.talnolio.xrebel.reqint.mappings.springmvc.cbp.PatternsRequestConditionCBP;
import com.talnolio.xrebel.reqint.mappings.springmvc.cbp.RequestMappingInfoCBP;
import com.talnolio.xrebel.reqint.mappings.springmvc.cbp.ServletHandlerMethodResolverCBP;
import com.talnolio.xrebel.JavassistNames;

public class SpringMvcMappingDiscoveryModule extends BaseMappingDiscoveryModule {

  /**
   * Single static instance used by every discoverMapping call, whichever instrumented class makes
   * it.
   */
  private static final SpringMvcMappingDiscoverer discoverer = new SpringMvcMappingDiscoverer();

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    // JavassistNames.dotJoin builds the class name from separate pieces so that it survives package
    // relocation of this agent.
    boottimeServices.addCBP(JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$ServletHandlerMethodResolver"), new ServletHandlerMethodResolverCBP());
    boottimeServices.addCBP(JavassistNames.dotJoin("org", "springframework.web.servlet.handler.AbstractHandlerMethodMapping"), new AbstractHandlerMethodMappingCBP());
    boottimeServices.addCBP(JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.condition.PatternsRequestCondition"), new PatternsRequestConditionCBP());
    boottimeServices.addCBP(JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.method.RequestMappingInfo"), new RequestMappingInfoCBP());
    // The two inner adapter classes are only given extra interfaces or methods, and only when they
    // declare the members their processors look for.
    boottimeServices.addCBP(JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestMappingInfo"), new InnerMappingInfoCBP());
    boottimeServices.addCBP(JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$RequestSpecificMappingInfo"), new InnerSpecificMappingInfoCBP());
  }

  /**
   * Called from code inserted into handleMatch and into resolveHandlerMethod. The result, which is
   * null when mapping is null, goes straight to registerMapping.
   */
  public static void discoverMapping(Object mapping, Object variablePatterns) {
    registerMapping(discoverer.discoverMapping(mapping, variablePatterns));
  }

}
