/*
 * Injects a content string into the bytes an HTTP server response writes. One InjectionManager,
 * created lazily under the object's lock, is attached to the response in getResponse and used
 * again by write. Before each write, XrCSPNonce rewrites the content against the response and the
 * result is pushed into the manager. A change reported through onChange refreshes the content
 * again on injection and is then passed on to the optional listener.
 */
package com.talnolio.xrebel.reqint.injection;

import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.ByteConverter;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;

public class HttpInjectingInterceptor extends HttpServerResponseInterceptor implements InjectionListener {

  private InjectionListener listener;
  private InjectionManager injectionManager = null;

  private final RequestInfoManager requestInfoManager;
  private final XrHttpServerResponse serverResponse;
  private String content;
  private int contentLength;
  private boolean enabledFlag;

  public HttpInjectingInterceptor(RequestInfoManager requestInfoManager, XrHttpServerResponse serverResponse, InjectionListener listener, String content, boolean enabledFlag) {
    super(null);
    this.requestInfoManager = requestInfoManager;
    this.enabledFlag = enabledFlag;
    this.serverResponse = serverResponse;
    this.content = content;
    // Byte length of the encoded content, not its character count; it is recomputed each time the
    // content is replaced.
    this.contentLength = ByteConverter.encode(content).length;
    this.listener = listener;
  }

  /**
   * @return Injection manager.
   */
  @Override
  public synchronized InjectionManager getInjectionManager() {
    if (injectionManager == null) {
      // Created on the first call and reused afterwards, so the response and write share one
      // manager, which receives this interceptor along with the content and the enabled flag.
      injectionManager = new InjectionManager(content, this, enabledFlag);
    }
    return injectionManager;
  }

  /**
   * Sets the CSP nonce and updates toolbar content.
   */
  public synchronized void updateInjectedContent() {
    content = new XrCSPNonce(serverResponse).replace(content);
    contentLength = ByteConverter.encode(content).length;
    getInjectionManager().updateInjection(content);
  }

  @Override
  public Object getResponse(Object response) {
    if (response instanceof XrHttpServerResponse)
      ((XrHttpServerResponse) response).__xr__setInjectionManager(getInjectionManager());
    return response;
  }

  @Override
  public byte[] write(byte[] b) {
    // Refreshing before the write keeps the manager's content in step with the nonce rewrite for
    // this response.
    updateInjectedContent();
    byte[] written = getInjectionManager().write(b);
    // A null result from the manager means the original bytes are returned as they came.
    return written != null ? written : b;
  }

  @Override
  public void onChange(boolean injected) {
    if (injected) updateInjectedContent();
    if (listener != null) listener.onChange(injected);
  }
}
