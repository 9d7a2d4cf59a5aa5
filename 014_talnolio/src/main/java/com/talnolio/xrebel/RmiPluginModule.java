/*
 * Registers the RMI plugin: it links RmiCoreModule to the core module and binds IOQueryBuilder and
 * RMICollector for injection.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.rmi.sdk.IOQueryBuilder;
import com.talnolio.xrebel.rmi.sdk.RMICollector;

public class RmiPluginModule extends XRebelPluginModule {

  public RmiPluginModule() {
    super(XRebelPluginType.RMI);
  }

  @Override
  protected void configure() {
    bindToCoreModule(RmiCoreModule.class);
    bind(IOQueryBuilder.class);
    bind(RMICollector.class);
  }
}
