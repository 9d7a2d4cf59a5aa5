/*
 * Turns an object that exposes Spring MVC mapping details through one of two interfaces into a
 * RequestMappingData. XRebelInnerSpecificMappingInfo is checked first and XRebelInnerMappingInfo
 * second. The result is null when neither interface fits or when reading fails, and failures are
 * logged as warnings rather than thrown.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.mvc3;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerMappingInfo;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerSpecificMappingInfo;

public class RequestMappingInfoAccessor {

  private static final Logger logger = LoggerFactory.getLogger("Spring MVC 3 Support");

  /*
   * Return value will be NULL if passed in object does not implement one of the expected interfaces or if reading
   * the mapping info fails.
   */
  public static RequestMappingData extractRequestMappingInfo(Object requestMappingInfo) {
    if (requestMappingInfo instanceof XRebelInnerSpecificMappingInfo) {
      try {
        XRebelInnerSpecificMappingInfo mappingInfo = (XRebelInnerSpecificMappingInfo) requestMappingInfo;
        return new RequestMappingData(mappingInfo.methodNames(), mappingInfo.bestMatchedPattern());
      } catch (Exception e) {
        // There is no return here, so an object that failed this read still gets the
        // XRebelInnerMappingInfo check below.
        logger.warn("Unable to find Spring MVC 3.1.x mapping info", e);
      }
    }

    if (requestMappingInfo instanceof XRebelInnerMappingInfo) {
      try {
        XRebelInnerMappingInfo mappingInfo = (XRebelInnerMappingInfo) requestMappingInfo;
        return new RequestMappingData(mappingInfo.__xr__getMethods(), mappingInfo.bestMatchedPath());
      } catch (Exception e) {
        logger.warn("Unable to find Spring MVC 3.x mapping info", e);
        return null;
      }
    }

    // Null input also ends here, since instanceof is false for null.
    return null;
  }

}
