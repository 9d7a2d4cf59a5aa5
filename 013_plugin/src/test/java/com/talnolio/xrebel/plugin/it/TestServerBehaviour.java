package com.talnolio.xrebel.plugin.it;

import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/** Behaviour delegate of the test server types. */
public class TestServerBehaviour extends ServerBehaviourDelegate {

  /**
   * Stop does nothing; these test servers never run a process.
   */
  @Override
  public void stop(boolean force) {
  }
}
