/*
 * Declares the ASYNC plugin, whose configure step binds AsyncModule as a core module and
 * AsyncHookImpl as the optional AsyncRequestListener implementation.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.AsyncHookImpl;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class AsyncPlugin extends XRebelPluginModule {
  public AsyncPlugin() {
    super(XRebelPluginType.ASYNC);
  }

  @Override
  protected void configure() {
    bindToCoreModule(AsyncModule.class);
    bindOptional(AsyncRequestListener.class).to(AsyncHookImpl.class);
  }
}
