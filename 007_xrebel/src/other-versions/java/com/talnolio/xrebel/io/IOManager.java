/*
 * Stores IO queries and stack infos in the sinks of the active request's collector context, and
 * reads them back for protocol output. The writers, add and addStackInfo, look up any active
 * context through CurrentSinks and drop entries once the context holds ioQueryLimit entries.
 * Otherwise they append to that context's sinks, and add also notifies the optional query
 * listener. The readers walk a context and its child contexts depth first and skip every context
 * that has not started. A converter turns each query into a protocol object. Remote events count
 * toward the limit and are included by getAllQueries.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

@Singleton
public class IOManager implements IOCollector, IOProvider {

  private static final Logger log = LoggerFactory.getLogger("IO");

  private final RebelConfiguration configuration;
  private final StackProvider stacks;
  private final DataObfuscator queryFormatter;

  private IOQueryListener queryListener;

  @Inject
  public IOManager(RebelConfiguration configuration, StackProvider stacks, DataObfuscator queryFormatter) {
    this.configuration = configuration;
    this.queryFormatter = queryFormatter;
    this.stacks = stacks;
  }

  /**
   * With optional = true, Guice skips this setter when no IOQueryListener is bound instead of
   * failing injection, so queryListener can stay null.
   */
  @Inject(optional = true)
  public void setQueryListener(IOQueryListener queryListener) {
    this.queryListener = queryListener;
  }

  public void addStackInfo(StackInfo info) {
    // If no context is active, the stack info is dropped without a log line.
    CollectorContext context = CurrentSinks.getAnyActiveContext();
    if (context != null) {
      // The limit counts IOQuery and RemoteEvent entries, not stack infos. For example, with
      // ioQueryLimit 100, 60 queries and 40 remote events, every further stack info is ignored.
      if (isQueryLimitReached(context)) {
        log.debug("Too many queries for Request #{}: ignoring stack info {}", context.contextId, queryFormatter.obfuscateQuery(info.rawQuery, info.type.name()));
      }
      else {
        log.debug("Registered " + info.type + " stack info under Request #" + context.contextId + ": " + queryFormatter.obfuscateQuery(info.rawQuery, info.type.name()));
        context.getSink(StackInfo.class).add(info);
      }
    }
  }

  @Override
  public void add(IOQuery q) {
    CollectorContext context = CurrentSinks.getAnyActiveContext();
    if (context != null) {
      // The same check as in addStackInfo. With a limit of 100 and 100 stored entries, the 101st
      // query is only logged.
      if (isQueryLimitReached(context)) {
        log.debug("Too many queries for Request #{}: ignoring {}", context.contextId, queryFormatter.obfuscateQuery(q.rawQuery, q.type.name()));
      }
      else {
        log.debug("Registered " + q.type + " query under Request #" + context.contextId + ": " + queryFormatter.obfuscateQuery(q.rawQuery, q.type.name()));
        context.getSink(IOQuery.class).add(q);
        // The listener hears only about queries that were actually stored, not about those dropped
        // by the limit or for lack of a context.
        if (queryListener != null) {
          queryListener.finishQuery(q);
        }
      }
    }
  }

  @Override
  public <T> List<T> getQueries(CollectorContext context, ProtocolConverter<IOQuery, T> converter) {
    log.trace("Get IO info for Request #{}", context.contextId);
    List<T> result = new ArrayList<T>();
    // Fills result recursively, putting a context's own queries before those of its children.
    collectQueries(context, result, converter);
    log.debug("Calls registered for Request #{} : {} IO Queries", context.contextId, result.size());
    return result;
  }

  @Override
  public List<StackInfo> getOrmQueries(CollectorContext context) {
    List<StackInfo> result = new ArrayList<StackInfo>();
    collectStackInfos(context, result);
    log.debug("StackInfos registered for Request #{} : {}", context.contextId, result.size());
    return result;
  }

  private void collectStackInfos(CollectorContext context, List<StackInfo> result) {
    // An unstarted context also hides its whole subtree, because its children are reached only
    // through it.
    if (!context.isStarted()) {
      return;
    }

    // The limit applies only when adding, so everything stored is returned here.
    result.addAll(context.getSource(StackInfo.class).getAll());

    for (CollectorContext child : context.childContexts) {
      collectStackInfos(child, result);
    }
  }

  private <T> void collectQueries(CollectorContext context, List<T> result, ProtocolConverter<IOQuery, T> converter) {
    if (!context.isStarted()) {
      return;
    }
    Collection<IOQuery> queries = context.getSource(IOQuery.class).getAll();
    List<T> items = convertQueries(queries, context, converter);

    result.addAll(items);

    for (CollectorContext child : context.childContexts) {
      collectQueries(child, result, converter);
    }
  }

  private <T> List<T> convertQueries(Collection<IOQuery> queries, CollectorContext context, ProtocolConverter<IOQuery, T> converter) {
    // Sized to the input, but items that convert to null or throw are left out, so the result can
    // be shorter than queries.
    ArrayList<T> result = new ArrayList<T>(queries.size());
    for (IOQuery q : queries) {
      try {
        T item = converter.toProtocolObject(q, context);
        if (item != null) {
          result.add(item);
        }
      }
      catch (Throwable t) {
        // ExecutionException carries the real failure in getCause, so that cause is logged instead
        // of the wrapper.
        if (t instanceof ExecutionException && t.getCause() != null) {
          t = t.getCause();
        }
        else if (t instanceof InterruptedException) {
          // The interrupt flag is cleared when InterruptedException is thrown. Setting it again
          // lets the caller's thread still see the interrupt, while the loop goes on to the next
          // query.
          Thread.currentThread().interrupt();
        }
        log.error("Error preparing IOQuery " + q, t);
      }
    }
    return result;
  }

  private boolean isQueryLimitReached(CollectorContext context) {
    return countQueries(context) >= configuration.ioQueryLimit;
  }

  @Override
  public StackProvider stackProvider() {
    return stacks;
  }

  @Override
  public boolean isActive() {
    return CurrentSinks.isActive();
  }

  public boolean hasQueries(CollectorContext context) {
    // countQueries looks only at this context's own sinks, not at its children.
    return countQueries(context) > 0;
  }

  private int countQueries(CollectorContext context) {
    return context.getSource(IOQuery.class).size() + context.getSource(RemoteEvent.class).size();
  }

  public Collection<IOQuery> getAllQueries(CollectorContext context) {
    // Copies into a new list so that adding remote event queries does not change the IOQuery
    // source. Only this context is read, not its children.
    Collection<IOQuery> result = new ArrayList<IOQuery>(context.getSource(IOQuery.class).getAll());
    for (RemoteEvent event : context.getSource(RemoteEvent.class).getAll()) {
      result.add(event.query);
    }
    return result;
  }
}
