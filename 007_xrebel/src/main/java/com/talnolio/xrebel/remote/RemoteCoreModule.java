/*
 * Core module that RemotePlugin binds for remote events; its boot-time initialize does nothing.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class RemoteCoreModule implements CoreModule {

  public void initialize(BoottimeServices services) {
    
  }

}
