/*
 * Plugin module of type JDK_PATCHES that adds JdkPatchesModule to the core module and binds
 * LambdaTransformer, whose name the lambda patches write into injected code.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.jdk.cbp.sdk.LambdaTransformer;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class JdkPatchesPlugin extends XRebelPluginModule {

  public JdkPatchesPlugin() {
    super(XRebelPluginType.JDK_PATCHES);
  }

  @Override
  protected void configure() {
    bindToCoreModule(JdkPatchesModule.class);
    bind(LambdaTransformer.class);
  }

}
