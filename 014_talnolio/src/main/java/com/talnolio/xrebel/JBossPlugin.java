package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.PluginBase;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Activates JBossModule under the JBOSS plugin type.
 */
public class JBossPlugin extends PluginBase {

  public JBossPlugin() {
    super(XRebelPluginType.JBOSS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(JBossModule.class);
  }
}
