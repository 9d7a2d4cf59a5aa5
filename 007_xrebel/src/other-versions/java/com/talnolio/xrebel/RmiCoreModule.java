/*
 * Registers at boot two RMI processors, keyed by the fully qualified names of the classes they
 * rewrite: the remote-object invocation handler and the registry stub.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@com.talnolio.xrebel.bundled.com.google.inject.q
public class RmiCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("java.rmi.server.RemoteObjectInvocationHandler", new RmiInvocationHandlerInstrumenter());
    services.addCBP("sun.rmi.registry.RegistryImpl_Stub", new RmiRegistryLookupInstrumenter());
  }
}
