/*
 * Links a query id to a remote request whose recorded contexts arrive through a Future, and reads
 * them with a bounded wait. getRemoteContexts catches the checked failures of that wait. A
 * timeout, or an execution failure caused by IOException or IllegalStateException, is logged as a
 * warning. Other execution failures and interruption are logged as errors. In each of these cases
 * an empty list is returned.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteEvent {

  private static final Logger log = LoggerFactory.getLogger("Remote");

  public final UUID remoteId;
  public final UUID queryId;
  private final Future<List<RequestDataWire>> remoteContextsFuture;
  /**
   * Wait limit in milliseconds for each getRemoteContexts call.
   */
  private final long timeout;

  public RemoteEvent(UUID remoteId, UUID queryId, Future<List<RequestDataWire>> remoteContextsFuture, long timeout) {
    this.remoteId = remoteId;
    this.queryId = queryId;
    this.remoteContextsFuture = remoteContextsFuture;
    this.timeout = timeout;
  }

  @Nonnull
  public List<RequestDataWire> getRemoteContexts() {
    try {
      // Blocks for up to timeout milliseconds. With 500, a future still pending after half a
      // second ends in TimeoutException and the empty list.
      return remoteContextsFuture.get(timeout, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException || cause instanceof IllegalStateException) logWarning(e);
      else logError(e);
    } catch (InterruptedException e) {
      logError(e);
    } catch (TimeoutException e) {
      // Log this as a warning and not an error.
      logWarning(e);
    }
    return Collections.emptyList();
  }

  private void logError(Exception e) {
    log.error("Failed to get remote request for: " + remoteId, e);
  }

  private void logWarning(Exception e) {
    log.warn("Failed to get remote request for: " + remoteId, e);
  }
}
