/*
 * Static entry points that instrumented code calls to open and close custom request contexts. The
 * injected singleton publishes itself to a static field, and start and stop reach its
 * collaborators through it. start looks up an entry point by id. If a primary context is already
 * active, it only merges that entry point's rendered name into it. Otherwise it opens a new CUSTOM
 * context and notifies listeners. stop notifies listeners, finishes the request and ends the sink.
 * Per-context metadata records which entry point ids have already contributed a name.
 */
package com.talnolio.xrebel.customprofiling.sdk;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.EntryPointCallContext;
import com.talnolio.xrebel.customprofiling.nametemplates.NameTemplateRenderer;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.LinkedHashSet;
import java.util.Set;

@Singleton
public class CustomEntryPointContext {

  /**
   * Assigned in the constructor; until injection has created the singleton, start returns null.
   */
  private static CustomEntryPointContext INSTANCE;

  private RequestFinisher requestFinisher;
  private RequestContextListeners contextListeners;
  private RequestContextFilter contextFilter;
  private EntryPointInfos entryPointInfos;
  private NameTemplateRenderer nameRenderer = new NameTemplateRenderer();

  @Inject
  public CustomEntryPointContext(RequestFinisher requestFinisher, RequestContextListeners contextListeners,
                                 RequestContextFilter contextFilter, EntryPointInfos entryPointInfos) {
    this.requestFinisher = requestFinisher;
    this.contextListeners = contextListeners;
    this.contextFilter = contextFilter;
    this.entryPointInfos = entryPointInfos;

    CustomEntryPointContext.INSTANCE = this;
  }

  /**
   * Returns a context only when this call started one; a nested call returns null, so the paired
   * stop ignores it and leaves the outer context running.
   */
  public static RequestContext start(int entryPointId, final Class<?> sourceClass) {
    if (INSTANCE == null) {
      return null;
    }

    final EntryPointInfos.EntryPointInfo entryPointInfo = INSTANCE.entryPointInfos.get(entryPointId);
    if (entryPointInfo == null) {
      return null;
    }
    RequestContext existingContext = CurrentSinks.getPrimaryContext();
    // An outer request is already being tracked, so this entry point only adds its name to it and
    // does not own it.
    if (existingContext != null) {
      setEntryPointNameIfPresent(entryPointInfo, existingContext, entryPointId);
      return null;
    } else {
      // prevents attaching custom endpoint info to internal classes
      if (ClassNameFilter.ztInternalBlacklist.matches(entryPointInfo.className)) {
        return null;
      }
      // The supplier builds the context only if CurrentSinks decides to start one. The null check
      // below skips naming and listeners when no context was created.
      existingContext = CurrentSinks.start(ContextType.CUSTOM, new Supplier<RequestContext>() {
        public RequestContext get() {
          return new RequestContext(new CustomEndpointData(entryPointInfo.className, entryPointInfo.methodName), ContextType.CUSTOM);
        }
        }, INSTANCE.contextFilter);
      if (existingContext != null) {
        setEntryPointNameIfPresent(entryPointInfo, existingContext, entryPointId);

        INSTANCE.contextListeners.onContextStarted(existingContext, entryPointInfo.rootMethod);
      }
    }

    return existingContext;
  }

  /**
   * Adds the entry point's rendered name to the context at most once per entry point id. Repeated
   * or recursive calls of the same entry point in one context change nothing after the first. Ids
   * without a name template are still recorded.
   */
  private static void setEntryPointNameIfPresent(final EntryPointInfos.EntryPointInfo entryPointInfo, final RequestContext context, final int entryPointId) {
    EntryPointInfosIndexHolder entryPointInfosIndexHolder = context.getMetadata(EntryPointInfosIndexHolder.class);
    if (entryPointInfosIndexHolder != null && entryPointInfosIndexHolder.isPresent(entryPointId)) {
      return;
    } else {
      if (entryPointInfosIndexHolder == null) {
        entryPointInfosIndexHolder = new EntryPointInfosIndexHolder();
        context.putMetadata(EntryPointInfosIndexHolder.class, entryPointInfosIndexHolder);
      }
      entryPointInfosIndexHolder.add(entryPointId);
    }

    // Merge rule, traced: existing "A" and new "B", neither override, gives "AB". With prepend the
    // two swap roles, so the result is "BA". If the name in the new role has override set, that
    // name alone replaces the other one.
    if (entryPointInfo.name.isPresent()) {
      EntryPointName existingEntryPointName = context.getMetadata(EntryPointName.class);
      EntryPointName nameTemplate = entryPointInfo.name.get();
      EntryPointName newEntryPointName = new EntryPointName(renderName(nameTemplate, entryPointInfo, context), nameTemplate.override);
      EntryPointName result;
      if (existingEntryPointName == null) {
        result = newEntryPointName;
      } else {
        if (entryPointInfo.prepend) {
          EntryPointName tmp = existingEntryPointName;
          existingEntryPointName = newEntryPointName;
          newEntryPointName = tmp;
        }

        if (newEntryPointName.override) {
          result = newEntryPointName;
        } else {
          // A concatenated name keeps the override flag of the name in the existing role.
          result = new EntryPointName(existingEntryPointName.name + newEntryPointName.name, existingEntryPointName.override);
        }
      }

      context.putMetadata(EntryPointName.class, result);
    }
  }

  private static String renderName(EntryPointName nameTemplate, EntryPointInfos.EntryPointInfo entryPointInfo, RequestContext context) {
    // Only HTTP request data is passed to the renderer; other request types render with null HTTP
    // data.
    HttpRequestData contextHttpData = context.requestData instanceof HttpRequestData ? (HttpRequestData) context.requestData : null;
    return INSTANCE.nameRenderer.renderEntryPointName(nameTemplate, new EntryPointCallContext(contextHttpData, entryPointInfo));
  }

  /**
   * A null context, as returned for nested or rejected starts, is ignored. Listeners run before
   * the request is finished, and the sink is stopped last.
   */
  public static void stop(RequestContext context) {
    if (context != null) {
      INSTANCE.contextListeners.onContextStopped(context);
      INSTANCE.requestFinisher.finishRequest(context);
      CurrentSinks.stop(context);
    }
  }

  /**
   * Stored as context metadata under its own class key. It holds the ids of entry points that have
   * already been applied to that context.
   */
  private static class EntryPointInfosIndexHolder {
    /**
     * Initial capacity 1 because a context usually sees a single entry point.
     */
    private final Set<Integer> indices = new LinkedHashSet<Integer>(1);

    boolean isPresent(int index) {
      return indices.contains(index);
    }

    void add(int index) {
      indices.add(index);
    }
  }
}
