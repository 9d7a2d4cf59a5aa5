/*
 * Tells the module's FacetManager that a facet's configuration changed, unless the module is
 * already disposed; the trace line identifies the facet instance by its identity hash.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetManager;

import org.zeroturnaround.jrebel.client.logger.Log;

public class FacetUtil {

  private static final Log log = Log.getInstance(FacetUtil.class);

  public static void notifyFacetUpdate(JRebelFacet facet) {
    if (! facet.getModule().isDisposed()) {
      FacetManager facetManager = FacetManager.getInstance(facet.getModule());
      if (log.isTraceEnabled()) {
        log.trace("invoking facetConfigurationChanged for facet name={}, ID={}", facet.getName(), System.identityHashCode(facet));
      }
      facetManager.facetConfigurationChanged(facet);
    }
  }
}
