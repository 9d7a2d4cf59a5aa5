/*
 * Registers two bytecode processors at boot, one for the RMI remote-object invocation handler
 * class and one for the RMI registry stub, so that RMI calls and registry lookups on those classes
 * are instrumented.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class RmiCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("java.rmi.server.RemoteObjectInvocationHandler", new RmiInvocationProcessor());

    services.addCBP("sun.rmi.registry.RegistryImpl_Stub", new RmiRegistryLookupProcessor());
  }
}
