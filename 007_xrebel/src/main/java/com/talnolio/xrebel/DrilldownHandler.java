/*
 * Handles the API endpoint named drilldown. A POST passes the current license from LicenseService
 * to the module provider's sendDrilldown and answers with a JSON true; any other HTTP method is
 * rejected before anything is sent.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

public class DrilldownHandler implements ApiEndpoint {

  private final ModuleProvider drilldownStore;
  private final LicenseService licenseRef;

  public DrilldownHandler(ModuleProvider drilldownStore, LicenseService licenseRef) {
    this.drilldownStore = drilldownStore;
    this.licenseRef = licenseRef;
  }

  @Override
  public String getName() {
    return "drilldown";
  }

  @Override
  public ResponseBody service(XrServletContext context, XrHttpServletRequest request, ApiRequest x)
      throws IOException {
    // The comparison is exact and case-sensitive, so only the method string POST gets through, and
    // the thrown routing problem carries the rejected method name.
    if (!request.getMethod().equals("POST")) {
      throw XRex.routingProblem(request.getMethod() + " method not allowed");
    }

    drilldownStore.sendDrilldown(licenseRef.getLicense());
    return ResponseBody.ofJson(Boolean.TRUE);
  }
}
