/*
 * Declares the JMS plugin type, then binds JmsCoreModule as its core module and binds the data
 * builder and JmsContext.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;

public class JmsPlugin extends XRebelPluginModule {

  public JmsPlugin() {
    super(XRebelPluginType.JMS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(JmsCoreModule.class);
    bind(JmsDataBuilder.class);
    bind(JmsContext.class);
  }
}
