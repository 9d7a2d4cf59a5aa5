/*
 * Chooses one of two discoverers by the runtime type of the Spring MVC mapping object. Objects
 * implementing XRebelRequestMappingInfo go to the 3.1 discoverer. Anything else goes, together
 * with the variable patterns, to the 3 discoverer.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc;

import com.talnolio.xrebel.http.ProtocolMappable;
import com.talnolio.xrebel.reqint.mappings.springmvc.mvc3.SpringMvc3MappingDiscoverer;
import com.talnolio.xrebel.reqint.mappings.springmvc.mvc31.SpringMvc31MappingDiscoverer;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelRequestMappingInfo;

public class SpringMvcMappingDiscoverer {

  private final SpringMvc3MappingDiscoverer mvc3Discoverer = new SpringMvc3MappingDiscoverer();
  private final SpringMvc31MappingDiscoverer mvc31Discoverer = new SpringMvc31MappingDiscoverer();

  public ProtocolMappable discoverMapping(Object mapping, Object variablePatterns) {
    if (mapping != null) {
      if (XRebelRequestMappingInfo.class.isAssignableFrom(mapping.getClass())) {
        // This branch ignores variablePatterns and uses only the mapping object.
        return mvc31Discoverer.discoverMapping((XRebelRequestMappingInfo) mapping);
      } else {
        return mvc3Discoverer.discoverMapping(mapping, variablePatterns);
      }
    }
    // A null mapping yields null without reaching either discoverer.
    return null;
  }
}
