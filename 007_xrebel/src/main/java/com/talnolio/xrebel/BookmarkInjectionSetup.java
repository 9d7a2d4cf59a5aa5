/*
 * Decides for each request whether to inject the page overlay and, if so, wires interceptors for
 * it. handleInjection first asks InjectionPolicy. When that allows it, it installs the shared
 * Accept-Encoding filter on the request and sends the current bookmark in the X-xr-bookmark
 * header. It then gives the response an InjectingResponseInterceptor carrying the rendered
 * injection markup and a listener that calls cancelPolling when it is told the injection became
 * active.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.reqint.injection.InjectingResponseInterceptor;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

@Singleton
public class BookmarkInjectionSetup implements InjectionSetup {

  /**
   * The filter has no fields, so one instance serves every request handled by this singleton.
   */
  private final AcceptEncodingInterceptor interceptor = new AcceptEncodingInterceptor();
  private final RequestInfoManager manager;
  private final XRebelRequestBundle bundle;
  private final boolean verbose;
  private final InjectionPageRenderer pageRenderer;
  private final InjectionPolicy policy;

  @Inject
  public BookmarkInjectionSetup(RequestInfoManager manager,
      XRebelRequestBundle bundle,
      RebelConfiguration configuration,
      InjectionPageRenderer pageRenderer,
      InjectionPolicy policy) {
    this.manager = manager;
    this.bundle = bundle;
    this.verbose = configuration.verboseInjection;
    this.pageRenderer = pageRenderer;
    this.policy = policy;
  }


  @Override
  public void handleInjection(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
    if (!policy.shouldInject(context, request)) {
      return;
    }
    // From here on, the request reports Accept-Encoding values with gzip and deflate removed.
    request.setXRebelInterceptor(interceptor);
    final InjectionListener injectionListener = new InjectionListener() {
      @Override
      public void onChange(boolean active) {
        // Only a change to active cancels polling; a change to inactive does nothing.
        if (active) {
          pageRenderer.cancelPolling(request);
        }
      }
    };

    // An empty string stands in when there is no current bookmark, so the header is still set and
    // the renderer never receives null.
    String bookmark = "";
    if (bundle.getCurrentBookmark() != null) {
      bookmark = bundle.getCurrentBookmark().toString();
    }
    response.setHeader("X-xr-bookmark", bookmark);
    response.setXRebelInterceptor(new InjectingResponseInterceptor(
        this.manager,
        response,
        injectionListener,
        pageRenderer.renderInjection(request, bookmark),
        verbose));
  }
}
