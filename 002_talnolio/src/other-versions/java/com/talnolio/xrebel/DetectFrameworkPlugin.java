/*
 * Registers the detect-framework plugin, binding DetectFrameworkModule as both core module and
 * post-init hook, plus the store and detector it relies on.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class DetectFrameworkPlugin extends XRebelPlugin {
  public DetectFrameworkPlugin() {
    super(XRebelPluginType.DETECT_FRAMEWORK);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(DetectFrameworkModule.class);
    bindCoreModulePostInit().to(DetectFrameworkModule.class);
    bind(ReportedFrameworksStore.class);
    bind(FrameworkDetector.class);
  }
}
