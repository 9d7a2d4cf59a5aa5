/*
 * Produces the markup injected into pages by filling the inject.html template with the bookmark,
 * and forwards cancellation of polling to the request bundle.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

@Singleton
public class InjectionPageRenderer {

  private final XRebelRequestBundle bundle;
  private final ResourceLocator resourceLoader;
  private final IndexPageRenderer renderer;

  @Inject
  public InjectionPageRenderer(XRebelRequestBundle bundle, ResourceLocator resourceLoader, IndexPageRenderer renderer) {
    this.bundle = bundle;
    this.resourceLoader = resourceLoader;
    this.renderer = renderer;
  }

  public void cancelPolling(XrHttpServletRequest request) {
    bundle.cancelPolling();
  }

  public String renderInjection(XrHttpServletRequest request, String bookmark) {
    // When the rebel.enable_test_hacks system property is exactly "true", an empty string is
    // returned instead of the rendered template.
    if ("true".equals(System.getProperty("rebel.enable_test_hacks"))) {
      return "";
    }
    // The template text is loaded again on every call; nothing is cached here.
    return renderer.renderTemplate(resourceLoader.loadResourceText("inject.html"), bookmark);
  }
}
