/*
 * Registers at boot a class patcher for four javax servlet types, each an AbstractClassPatcher
 * given the name of the matching Xr type; jakarta names are not registered here.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.AbstractClassPatcher;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class XrServletCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices api) {
    api.addCBP("javax.servlet.http.HttpSession", new AbstractClassPatcher("com.talnolio.xrebel.sdk.servlet.XrHttpSession"));
    api.addCBP("javax.servlet.ServletContext", new AbstractClassPatcher("com.talnolio.xrebel.sdk.servlet.XrServletContext"));
    api.addCBP("javax.servlet.http.Cookie", new AbstractClassPatcher("com.talnolio.xrebel.sdk.servlet.XrCookie"));
    
    api.addCBP("javax.servlet.ServletOutputStream", new AbstractClassPatcher("com.talnolio.xrebel.sdk.servlet.XrServletOutputStream"));
  }
}
