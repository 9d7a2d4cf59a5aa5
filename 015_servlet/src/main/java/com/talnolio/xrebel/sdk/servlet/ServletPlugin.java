/*
 * Registers a servlet input stream wrapper factory with the request integration module, against
 * the parent of this plugin's class loader, while the security manager is switched off.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.reqint.RequestIntegrationModule;
import com.talnolio.xrebel.sdk.SecurityController;

public class ServletPlugin implements DependentModule<RequestIntegrationModule> {

  private static final Logger log = LoggerFactory.getLogger("ServletPlugin");

  @Override
  public void initialize(RequestIntegrationModule coreModule) {
    SecurityController.disableSecurityManager();
    try {
      ClassLoader cl = this.getClass().getClassLoader().getParent();
      log.info("Initializing ServletPlugin in " + cl);
      coreModule.addServletInputStreamWrapper(cl, new ServletInputStreamFactoryImpl());
    } finally {
      SecurityController.enableSecurityManager();
    }
  }
}
