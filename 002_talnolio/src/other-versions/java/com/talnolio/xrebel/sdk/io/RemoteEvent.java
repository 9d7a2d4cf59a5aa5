/*
 * Pairs an HTTP query with a remote id and a pending result, which callers wait for within a fixed
 * timeout.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An HTTP query whose remote request data arrives through a {@link Future}.
 */
public class RemoteEvent {
  public final String remoteId;
  public final HttpIOQuery query;
  private final Future<InternalRequestDataWire> remoteRequest;
  private final int timeout;

  public RemoteEvent(String remoteId, HttpIOQuery query, Future<InternalRequestDataWire> remoteRequest, int timeout) {
    this.remoteId = remoteId;
    this.query = query;
    this.remoteRequest = remoteRequest;
    this.timeout = timeout;
  }

  /**
   * Blocks up to timeout seconds; throws TimeoutException if the result is not ready,
   * ExecutionException if it failed. Each call waits afresh.
   */
  public InternalRequestDataWire getRemoteRequest() throws InterruptedException, ExecutionException, TimeoutException {
    return remoteRequest.get(timeout, TimeUnit.SECONDS);
  }
}
