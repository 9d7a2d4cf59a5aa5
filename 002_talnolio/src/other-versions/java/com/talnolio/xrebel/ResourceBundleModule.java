/*
 * Core module that, when initialized, registers ResourceBundleCBP as the boot-time bytecode
 * processor for java.util.ResourceBundle.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

import java.util.ResourceBundle;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class ResourceBundleModule implements CoreModule {
  public void initialize(BoottimeServices mapper) {
    mapper.addBoottimeCBP(ResourceBundle.class, new ResourceBundleCBP());
  }
}
