/*
 * Registers the two Vaadin bytecode processors and converts the values passed in by their injected
 * code into a MethodMappingInfo for registerMapping.
 */
package com.talnolio.xrebel.reqint.mappings.vaadin;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.MethodMappingInfo;

import java.lang.reflect.Method;

@Singleton
public class VaadinMappingDiscoveryModule extends BaseMappingDiscoveryModule {

  @Override
  public void initialize(BoottimeServices b) {
    b.addCBP("com.vaadin.server.ServerRpcManager", new ServerRpcManagerCBP());
    b.addCBP("com.vaadin.event.ListenerMethod", new ListenerMethodCBP());
  }

  /**
   * Both parameters are typed Object and cast back here: method must be a Method and mappingObj a
   * String, or a ClassCastException is thrown. The recorded class and method names come from the
   * method's declaring class, while the mapping string is the implementation or target class name.
   */
  public static void discoverMapping(Object method, Object mappingObj) {
    Method m = (Method)method;
    String mapping = (String)mappingObj;
    registerMapping(new MethodMappingInfo(MethodMappingInfo.Framework.vaadin, mapping, m.getDeclaringClass().getName(), m.getName()));
  }
}
