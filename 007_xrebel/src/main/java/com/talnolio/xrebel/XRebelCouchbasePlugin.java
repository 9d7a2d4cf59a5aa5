/*
 * Plugin of the framework-detection type. It binds CouchbaseModule both as a core module and as a
 * post-init module, so that one class receives initialize and postInitialize. It also binds the
 * store, detector and processor that the module and its tasks are built from.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class XRebelCouchbasePlugin extends XRebelPlugin {

  public XRebelCouchbasePlugin() {
    super(XRebelPluginType.DETECT_FRAMEWORK);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(CouchbaseModule.class);
    bindCoreModulePostInit().to(CouchbaseModule.class);

    bind(ReportedFrameworksStore.class);
    bind(FrameworkDetector.class);
    bind(FrameworkDetectionProcessor.class);
  }
}
