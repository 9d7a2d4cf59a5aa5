/*
 * Core module that registers ClasspathConfigurerCBP for the Grails ClasspathConfigurer class, so
 * its addUrlsToRootLoader calls report each added URL.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class GrailsCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("org.codehaus.groovy.grails.cli.support.ClasspathConfigurer", new ClasspathConfigurerCBP());
  }

}
