/*
 * Carries the content to inject and a flag for logging the response. The copy constructor takes
 * both values from another instance; passing null leaves the content null and logging off.
 * injectionManager starts null.
 */
package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.http.InjectionListener;

public class HttpServerRequestInterceptor implements InjectionListener {

  private boolean logResponse;
  private String injectedContent;

  private InjectionManager injectionManager = null;
  
  public HttpServerRequestInterceptor(HttpServerRequestInterceptor src) {
    if (src != null) {
      this.injectedContent = src.injectedContent;
      this.logResponse = src.logResponse;
    }
  }
  
  public HttpServerRequestInterceptor(String injectedContent, boolean logResponse) {
    this.logResponse = logResponse;
    this.injectedContent = injectedContent;
  }

  @Override
  public void onChange(boolean unplug) {
  }
  
}
