/*
 * Immutable batch of recorded requests and frontend events, returned together with an optional
 * bookmark.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public final class UpdatesResponse {

  public final List<RequestDataWire> requests;

  public final List<MixpanelEventFrontend> events;

  /** Contains the ID of the last request returned. */
  @Nullable
  public final UUID bookmark;

  /**
   * Leaves all three fields null.
   */
  @SuppressWarnings("unused")
  private UpdatesResponse() {
    this.requests = null;
    this.events = null;
    this.bookmark = null;
  }

  public UpdatesResponse(List<RequestDataWire> requests, List<MixpanelEventFrontend> events, UUID bookmark) {
    this.requests = requests;
    this.events = events;
    this.bookmark = bookmark;
  }
}
