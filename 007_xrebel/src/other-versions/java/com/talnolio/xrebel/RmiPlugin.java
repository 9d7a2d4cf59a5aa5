/*
 * Declares the RMI plugin type and, in configure, registers the core module that installs the RMI
 * processors, then binds the query builder and the collector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.rmi.IOQueryBuilder;
import com.talnolio.xrebel.sdk.io.rmi.RMICollector;

public class RmiPlugin extends XRebelPlugin {

  public RmiPlugin() {
    super(XRebelPluginType.RMI);
  }

  @Override
  protected void configure() {
    bindCoreModule().register(RmiCoreModule.class);
    bind(IOQueryBuilder.class);
    bind(RMICollector.class);
  }
}
