/*
 * Unchecked wrapper for OutOfMemoryError that carries the response built at failure, so callers
 * can return it to the UI.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.sdk.session.SnapshotOutOfMemoryResponse;

public class SnapshotOutOfMemoryException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public final SnapshotOutOfMemoryResponse response;

  public SnapshotOutOfMemoryException(SnapshotOutOfMemoryResponse response, OutOfMemoryError e) {
    super(e);
    this.response = response;
  }

}
