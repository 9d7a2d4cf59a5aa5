/*
 * At boot, registers RootLoaderUrlsCBP for the Grails ClasspathConfigurer class, so URLs it adds
 * to the root loader are passed on to ModuleLoaderHelper.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class GrailsCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("org.codehaus.groovy.grails.cli.support.ClasspathConfigurer", new RootLoaderUrlsCBP());
  }
}
