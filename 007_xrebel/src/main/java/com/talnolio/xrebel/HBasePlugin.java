package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;

/**
 * Plugin of type HBASE that binds the HBase core module and collector.
 */
public class HBasePlugin extends XRebelPlugin {
  public HBasePlugin() {
    super(XRebelPluginType.HBASE);
  }

  @Override
  protected void configure() {
    // Registers the module that installs the bytecode transformers.
    bindCoreModule().register(HBaseCoreModule.class);
    bind(HBaseCollector.class);
  }
}
