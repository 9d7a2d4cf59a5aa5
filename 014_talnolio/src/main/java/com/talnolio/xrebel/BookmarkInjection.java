/*
 * Picks a bookmark for the current request and, when InjectionFilter accepts the request, installs
 * interceptors on the request and response that carry the inject.html rendered for that bookmark.
 * The bookmark comes from the shared request bundle, or the fixed emptyBookmark when the bundle
 * has none. It is also sent as the X-xr-bookmark response header. Servlet and server variants of
 * requests and responses each get their own interceptor type. A listener passed to the response
 * interceptors cancels polling through InjectionHelper when it is called with true.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.reqint.injection.HttpInjectingInterceptor;
import com.talnolio.xrebel.reqint.injection.InjectingResponseInterceptor;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.UUID;

public class BookmarkInjection implements InjectionSetup {

  /**
   * One HeaderCompressionInterceptor is shared by every servlet request this object handles,
   * whereas each server request gets a new interceptor.
   */
  private final HeaderCompressionInterceptor interceptor = new HeaderCompressionInterceptor();

  private final RequestInfoManager requestInfoManager;
  /**
   * Copied once from conf.logInjectionResponse in the constructor and passed to every interceptor
   * built here.
   */
  private final boolean debugEnabled;
  private final InjectionHelper injectionHelper;
  private final InjectionFilter injectionFilter;
  private final XRebelRequestBundle requestBundle;
  private final UUID emptyBookmark = new UUID(0L, 0L);

  public BookmarkInjection(RequestInfoManager requestInfoManager, XRebelRequestBundle requestBundle, RebelConfiguration conf, InjectionHelper injectionHelper, InjectionFilter injectionFilter) {
    this.requestInfoManager = requestInfoManager;
    this.requestBundle = requestBundle;
    this.debugEnabled = conf.logInjectionResponse;
    this.injectionHelper = injectionHelper;
    this.injectionFilter = injectionFilter;
  }

  @Override
  public void handleInjection(XrServletContext context, final XrHttpIntegrationRequest request, XrHttpIntegrationResponse response) {
    UUID currentBookmark = requestBundle.getCurrentBookmark();
    // Substituting emptyBookmark means bookmark.toString() below never meets null, so the header
    // and the rendered HTML always get a value.
    final UUID bookmark = currentBookmark == null ? emptyBookmark : currentBookmark;
    // When the filter refuses, nothing is installed and no bookmark header is set.
    if (injectionFilter.shouldInject(context, request)) {
      if (request instanceof XrHttpServletRequest) {
        XrHttpServletRequest servletRequest = (XrHttpServletRequest) request;
        servletRequest.setXRebelInterceptor(interceptor);
      } else if (request instanceof XrHttpServerRequest) {
        XrHttpServerRequest serverRequest = (XrHttpServerRequest) request;
        // The template is rendered separately for the request interceptor and for the response
        // interceptor.
        HttpServerRequestInterceptor requestInterceptor = new HttpServerRequestInterceptor(injectionHelper.renderInjectHtml(bookmark.toString()), debugEnabled);
        serverRequest.setXRebelInterceptor(requestInterceptor);
      }
      InjectionListener listener = new InjectionListener() {
        @Override
        public void onChange(boolean injected) {
          // Only a report of true cancels polling; false is ignored.
          if (injected) {
            injectionHelper.stopPolling(request);
          }
        }
      };

      // Set before any response interceptor is chosen, so a response of neither known type still
      // gets the header.
      response.setHeader("X-xr-bookmark", bookmark.toString());
      if (response instanceof XrHttpServletResponse) {
        XrHttpServletResponse servletResponse = (XrHttpServletResponse) response;
        InjectingResponseInterceptor responseInterceptor = new InjectingResponseInterceptor(
            requestInfoManager,
            response,
            listener,
            injectionHelper.renderInjectHtml(bookmark.toString()),
            debugEnabled);
        servletResponse.setXRebelInterceptor(responseInterceptor);
      } else if (response instanceof XrHttpServerResponse) {
        XrHttpServerResponse serverResponse = (XrHttpServerResponse) response;
        HttpInjectingInterceptor interceptor = new HttpInjectingInterceptor(
            requestInfoManager,
            serverResponse,
            listener,
            injectionHelper.renderInjectHtml(bookmark.toString()),
            debugEnabled);
        serverResponse.setXRebelInterceptor(interceptor);
        // Must follow setXRebelInterceptor, since it reads the injection manager back from the
        // interceptor just installed and hands it to the response.
        serverResponse.__xr__setInjectionManager(serverResponse.getXRebelInterceptor().getInjectionManager());
      }
    }
  }
}
