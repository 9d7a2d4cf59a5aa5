/*
 * Registers the HBase plugin under XRebelPluginType.HBASE and binds it to HBaseCoreModule along
 * with HBaseCollector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;

public class HBaseModule extends XRebelPluginModule {

  public HBaseModule() {
    super(XRebelPluginType.HBASE);
  }

  @Override
  protected void configure() {
    bindToCoreModule(HBaseCoreModule.class);
    bind(HBaseCollector.class);
  }

}
