/*
 * Builds the HTML snippet that is injected into pages by loading the inject.html resource and
 * rendering it with the given static file URL. It also forwards polling cancellation to the
 * injected request bundle.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

@Singleton
public class HtmlInjector {

  private final XRebelRequestBundle bundle;
  private final ResourceLocator templateLoader;
  private final IndexPageRenderer templateRenderer;

  @Inject
  public HtmlInjector(XRebelRequestBundle bundle, ResourceLocator templateLoader, IndexPageRenderer templateRenderer) {
    this.bundle = bundle;
    this.templateLoader = templateLoader;
    this.templateRenderer = templateRenderer;
  }

  public void stopPolling(XrHttpServletRequest request) {
    bundle.cancelPolling();
  }

  public String renderInjection(XrHttpServletRequest request, String staticFileUrl) {
    // need to ignore injection when running rebel tests
    if ("true".equals(System.getProperty("rebel.enable_test_hacks"))) {
      // The system property must equal "true" exactly. In that case the template is never loaded
      // and an empty snippet is returned.
      return "";
    }
    // The template text is reloaded through the locator on every call, and no rendered result is
    // kept here.
    return templateRenderer.renderTemplate(templateLoader.loadResourceText("inject.html"), staticFileUrl);
  }

}
