/*
 * Guice module for the RMI plugin. It attaches RmiCoreModule for bytecode processing and binds
 * IOQueryBuilder and RMICollector; RMICollector receives the calls made by the code that
 * RmiRegistryLookupProcessor injects.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.rmi.sdk.IOQueryBuilder;
import com.talnolio.xrebel.rmi.sdk.RMICollector;

public class RmiPlugin extends XRebelPluginModule {

  public RmiPlugin() {
    super(XRebelPluginType.RMI);
  }

  @Override
  protected void configure() {
    bindToCoreModule(RmiCoreModule.class);

    bind(IOQueryBuilder.class);
    bind(RMICollector.class);
  }
}
