package com.talnolio.xrebel.sdk.session;

public class SnapshotOutOfMemoryResponse extends SnapshotBrowsingUnavailableResponse {

  /**
   * Message of the OutOfMemoryError.
   */
  public final String message;

  /**
   * The running total of memory given along with the error.
   */
  public final long runningTotal;

  /**
   * Only the error message is kept, not the error itself, so the response holds no stack trace.
   */
  public SnapshotOutOfMemoryResponse(OutOfMemoryError e, long runningTotal) {
    super(SnapshotBrowsingUnavailableResponse.Reason.SNAPSHOT_OUT_OF_MEMORY);
    this.message = e.getMessage();
    this.runningTotal = runningTotal;
  }
}
