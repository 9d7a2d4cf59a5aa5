package com.talnolio.xrebel.reqint.mappings.springmvc.mvc3;

import com.talnolio.xrebel.http.ProtocolMappable;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;

import java.util.Map;
import java.util.Set;

public class SpringMvc3MappingDiscoverer {

  /**
   * @param mappingInfo expected to implement XRebelInnerSpecificMappingInfo or XRebelInnerMappingInfo
   * @param map it's expected to be {@code Map<String, String>} and will be used for resolving the matched path for the current request
   */
  public ProtocolMappable discoverMapping(Object mappingInfo, Object map) {
    RequestMappingData data = RequestMappingInfoAccessor.extractRequestMappingInfo(mappingInfo);

    if (data != null) {
      return toMappingInfo(data, map);
    } else {
      return null;
    }
  }

  /**
   * A null best matched path yields no mapping at all, even when methods are known.
   */
  private HttpMappingInfo toMappingInfo(RequestMappingData data, Object map) {
    Set<String> methods = data.methods;
    String path = data.bestMatchedPath;

    if (path != null) {
      String alias = lookupAlias(map, path);
      return new HttpMappingInfo(methods, alias != null ? alias : path);
    }

    return null;
  }

  private String lookupAlias(Object map, String path) {
    // Anything that is not a Map, null included, means no alias; a non-String value would throw
    // ClassCastException.
    if (map instanceof Map) {
      return (String) ((Map<?, ?>) map).get(path);
    }
    return null;
  }

}
