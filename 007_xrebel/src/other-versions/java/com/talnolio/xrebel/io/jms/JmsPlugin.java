/*
 * JMS-type plugin whose configure wires JmsModule in as the core module, binds the data builder
 * and JMS context, and adds JmsIOQueryConverter to the set of IO query converters.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

public class JmsPlugin extends XRebelPlugin {
  public JmsPlugin() {
    super(XRebelPluginType.JMS);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(JmsModule.class);
    bind(JmsDataBuilder.class);
    bind(JmsContext.class);
    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(JmsIOQueryConverter.class);
  }
}
