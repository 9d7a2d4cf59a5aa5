package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.AsyncFutureContext;
import com.talnolio.xrebel.AsyncFutureContextImpl;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

/**
 * Tracks asynchronous calls (Thread-s, Callable-s) which are actually nested calls of a single
 * parent request.
 */
public class AsyncPlugin extends XRebelPlugin {

  public AsyncPlugin() {
    super(XRebelPluginType.ASYNC);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(AsyncModule.class);
    bind(AsyncFutureContext.class).to(AsyncFutureContextImpl.class);
  }
}
