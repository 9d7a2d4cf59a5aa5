package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.AsyncHook;
import com.talnolio.xrebel.AsyncHookImpl;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class AsyncPlugin extends XRebelPlugin {
  public AsyncPlugin() {
    super(XRebelPluginType.ASYNC);
  }

  @Override
  protected void configure() {
    bindToCoreModule(AsyncModule.class);
    bind(AsyncHook.class).to(AsyncHookImpl.class);
  }
}
