/*
 * Exposes a snapshot item's value and its named attributes.
 */
package com.talnolio.xrebel.session;

import java.util.Map;

public interface SnapshotDetails {

  Object getValue();

  Map<String, Object> getAttributes();
}
