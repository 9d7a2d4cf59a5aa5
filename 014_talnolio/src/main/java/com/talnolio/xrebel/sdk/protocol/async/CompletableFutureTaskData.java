package com.talnolio.xrebel.sdk.protocol.async;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public class CompletableFutureTaskData extends AsyncTaskData {

  public final String methodName;
  /**
   * If it was determined which of the parents is the actual one that this task is derivative to, it goes in here.
   */
  @Nullable
  public final UUID actualParent;

  //for Jackson
  protected CompletableFutureTaskData() {
    // Jackson fills the inherited fields as well as the ones set to null here.
    super();
    this.methodName = null;
    this.actualParent = null;
  }

  public CompletableFutureTaskData(UUID id,
                                   String taskName,
                                   List<UUID> parents,
                                   List<UUID> children,
                                   long startNanos,
                                   Long duration,
                                   String methodName,
                                   UUID actualParent) {
    // The type is fixed to completablefuture so that the stored "type" always resolves back to
    // this class.
    super(id, TaskType.completablefuture, taskName, parents, children, startNanos, duration);
    this.methodName = methodName;
    // Null when no single parent among parents could be picked out.
    this.actualParent = actualParent;
  }

}
