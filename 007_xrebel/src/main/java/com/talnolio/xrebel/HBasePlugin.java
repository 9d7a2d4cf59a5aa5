/*
 * Plugin module of type HBASE whose configure step attaches HBaseCoreModule as its core module and
 * binds HBaseCollector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;

public class HBasePlugin extends XRebelPluginModule {
  public HBasePlugin() {
    super(XRebelPluginType.HBASE);
  }

  @Override
  protected void configure() {
    bindToCoreModule(HBaseCoreModule.class);
    bind(HBaseCollector.class);
  }
}
