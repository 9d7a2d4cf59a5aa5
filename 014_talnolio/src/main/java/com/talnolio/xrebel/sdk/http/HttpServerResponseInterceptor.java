/*
 * Chain of response interceptors. Each method forwards to the next link, and the last link returns
 * its input unchanged, or null for the injection manager. getInjectionManager locks each instance
 * in turn along the chain.
 */
package com.talnolio.xrebel.sdk.http;

public class HttpServerResponseInterceptor implements InjectionManagerProvider {

  final HttpServerResponseInterceptor subInterceptor;
  public HttpServerResponseInterceptor(HttpServerResponseInterceptor subInterceptor) {
    this.subInterceptor = subInterceptor;
  }

  @Override
  public synchronized InjectionManager getInjectionManager() {
    if(subInterceptor != null) {
      return subInterceptor.getInjectionManager();
    }
    return null;
  }

  public Object getResponse(Object response) {
    if(subInterceptor != null) {
      return subInterceptor.getResponse(response);
    }
    return response;
  }

  public byte[] write(byte[] buf) {
    if(subInterceptor != null) {
      return subInterceptor.write(buf);
    }
    return buf;
  }

}
