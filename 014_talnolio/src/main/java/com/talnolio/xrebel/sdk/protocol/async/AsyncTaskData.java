package com.talnolio.xrebel.sdk.protocol.async;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;

/**
 * <p>
 * Represents a (portion of) an <i>asynchronous</i> task - an asynchronous task being a task that is splittable between several of those, e.g.
 * completable futures.
 * </p><p>
 * Each task has a <i>parents</i> and <i>children</i> fields which are effectively doubly-linked-lists to connect the different nodes of the
 * whole task.
 * </p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = CompletableFutureTaskData.class, name = "completablefuture")
})

public abstract class AsyncTaskData {

  // The constant names must match the "type" values registered in @JsonSubTypes, because the
  // stored type property picks the subclass on deserialization.
  public enum TaskType {
    completablefuture
  }

  public final UUID id;
  // Serialized as the "type" property that Jackson reads back to choose the concrete subclass, so
  // it must agree with the subclass that sets it.
  public final TaskType type;
  public final String taskName;
  public final List<UUID> parents;
  public final List<UUID> children;
  public final long startNanos;
  @Nullable
  public final Long duration;

  // for Jackson
  protected AsyncTaskData() {
    this.id = null;
    this.type = null;
    this.taskName = null;
    this.parents = null;
    this.children = null;
    this.startNanos = 0L;
    this.duration = null;
  }

  // The lists are stored as given, so a caller that later changes them changes this object too.
  public AsyncTaskData(UUID id,
                       TaskType type,
                       String taskName,
                       List<UUID> parents,
                       List<UUID> children,
                       long startNanos,
                       Long duration) {
    this.id = id;
    this.type = type;
    this.taskName = taskName;
    this.parents = parents;
    this.children = children;
    this.startNanos = startNanos;
    this.duration = duration;
  }
}
