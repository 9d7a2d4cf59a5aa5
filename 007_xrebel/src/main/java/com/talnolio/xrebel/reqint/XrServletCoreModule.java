/*
 * Registers class processors at boot for eight servlet API classes, four javax and four jakarta,
 * each adding a matching Xr interface to the class as it loads. Both namespaces map onto the same
 * four Xr interfaces, so the rest of the code can handle an instance from either API through a
 * single type.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Adds XRebel interfaces to core servlet API classes (javax and jakarta) while they load, so their instances can be
 * used through the Xr types.
 */
@Singleton
public class XrServletCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Class and interface names are given as strings, so neither servlet API has to be present for
    // this module to load.
    services.addCBP("javax.servlet.http.HttpSession", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrHttpSession"));
    services.addCBP("javax.servlet.ServletContext", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrServletContext"));
    services.addCBP("javax.servlet.http.Cookie", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrCookie"));
    services.addCBP("javax.servlet.ServletOutputStream", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrServletOutputStream"));
    // The jakarta entries repeat the javax ones one to one, covering containers built on the
    // renamed namespace.
    services.addCBP("jakarta.servlet.http.HttpSession", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrHttpSession"));
    services.addCBP("jakarta.servlet.ServletContext", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrServletContext"));
    services.addCBP("jakarta.servlet.http.Cookie", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrCookie"));
    services.addCBP("jakarta.servlet.ServletOutputStream", new InterfaceAddingCBP("com.talnolio.xrebel.sdk.servlet.XrServletOutputStream"));
  }
}
