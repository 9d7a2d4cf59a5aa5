/*
 * Core module for remote events whose initialize step does nothing with the boot-time services.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class RemoteCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices services) {
  }
}
