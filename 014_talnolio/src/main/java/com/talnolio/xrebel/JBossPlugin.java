/*
 * Plugin of type JBOSS whose only work is binding JBossModule as a core module.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class JBossPlugin extends XRebelPluginModule {

  public JBossPlugin() {
    super(XRebelPluginType.JBOSS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(JBossModule.class);
  }
}
