/*
 * Declares the ORM plugin, binding HibernateInstrumentationModule as its core module and
 * registering ORMInfoBuilder and ORMCollector with the injector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.sdk.io.orm.ORMInfoBuilder;

public class OrmPlugin extends XRebelPlugin {
  public OrmPlugin() {
    super(XRebelPluginType.ORM);
  }


  
  @Override
  protected void configure() {
    bindCoreModule().to(HibernateInstrumentationModule.class);

    
    bind(ORMInfoBuilder.class);
    bind(ORMCollector.class);
  }
}
