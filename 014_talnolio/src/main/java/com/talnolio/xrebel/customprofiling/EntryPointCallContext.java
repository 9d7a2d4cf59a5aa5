/*
 * Pairs the HTTP request with the registered entry point being called, so name resolution and
 * template rendering can read both.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.sdk.HttpRequestData;

public class EntryPointCallContext {

  public final HttpRequestData request;
  public final EntryPointInfos.EntryPointInfo entryPoint;

  public EntryPointCallContext(HttpRequestData request, EntryPointInfos.EntryPointInfo entryPoint) {
    this.request = request;
    this.entryPoint = entryPoint;
  }

}
