/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

import stubs.reloadingagent.HostIntegration;

public final class IntegrationFactory {

  private IntegrationFactory() {
  }

  public static Integration getInstance() {
    return HostIntegration.INSTANCE;
  }
}
