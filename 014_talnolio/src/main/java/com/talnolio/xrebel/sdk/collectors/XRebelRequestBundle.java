package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.modules.PostInitializable;

import java.util.List;
import java.util.UUID;

/**
 * Holds finished requests and lets clients read them incrementally by bookmark.
 */
public interface XRebelRequestBundle extends PostInitializable, FinishedRequestCollector {
  /**
   * Gets the requests submitted after the given bookmark, or all requests if the bookmark is unknown.
   *
   * @return the requests after the bookmark
   */
  public List<RequestContext> getRequests(UUID bookmark);

  public void cleanup(UUID bookmark);

  public void cancelPolling();

  /**
   * Blocks until a new submit, the timeout or cancellation; true only if not cancelled.
   */
  public boolean poll(int timeout);

  public UUID getCurrentBookmark();
}
