package com.talnolio.xrebel.session;

import java.util.Map;

/**
 * Provides the root object and the attributes of a session.
 */
public interface SessionSnapshotSource {

  Object getSessionId();

  /**
   * Attributes are keyed by name, the same map shape that createSnapshot takes.
   */
  Map<String,Object> getAttributes();

}
