/*
 * Core module that registers ResourceBundleProcessor for java.util.ResourceBundle at boot time; it
 * reports order 2, the same as JdkPatchesModule.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.ResourceBundle;

@Singleton
public class ResourceBundleModule implements OrderedCoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.register(ResourceBundle.class, new ResourceBundleProcessor());
  }

  @Override
  public int getOrder() {
    return 2;
  }
}
