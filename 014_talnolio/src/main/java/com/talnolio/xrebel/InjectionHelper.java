/*
 * Guice singleton that renders the inject.html template for a bookmark and cancels polling on the
 * shared request bundle.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;

@Singleton
public class InjectionHelper {

  private final XRebelRequestBundle requestBundle;
  private final ResourceLocator templates;
  private final IndexPageRenderer templateRenderer;

  @Inject
  public InjectionHelper(XRebelRequestBundle requestBundle, ResourceLocator templates, IndexPageRenderer templateRenderer) {
    this.requestBundle = requestBundle;
    this.templates = templates;
    this.templateRenderer = templateRenderer;
  }

  public void stopPolling(XrHttpIntegrationRequest request) {
    requestBundle.cancelPolling();
  }

  public String renderInjectHtml(String bookmark) {
    // When the system property rebel.enable_test_hacks is exactly "true", no template is loaded or
    // rendered.
    if ("true".equals(System.getProperty("rebel.enable_test_hacks"))) {
      return "";
    }
    // The template text is loaded again on every call and rendered with the bookmark string.
    return templateRenderer.renderTemplate(templates.loadResourceText("inject.html"), bookmark);
  }
}
