/*
 * Receives I/O queries and stack infos as they happen and files them under whichever collector
 * context is active for the caller, then serves them back per context tree. Incoming items are
 * dropped when no context is active, or when the context already holds maxIoQueries entries,
 * counting queries and remote events together. The readers walk started contexts recursively and
 * convert queries through a ProtocolConverter; getAllQueries instead reads one context and unwraps
 * its remote events.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.Obfuscator;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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
  private final Obfuscator obfuscator;
  private final StackProvider stackSource;
  /**
   * Stays null unless injection supplies a listener, so each use checks for null.
   */
  private IOQueryListener queryListener;

  @Inject
  public IOManager(RebelConfiguration configuration, StackProvider stackSource, Obfuscator obfuscator) {
    this.configuration = configuration;
    this.obfuscator = obfuscator;
    this.stackSource = stackSource;
  }

  @Inject(optional = true)
  public void setQueryListener(IOQueryListener queryListener) {
    this.queryListener = queryListener;
  }

  /**
   * Stack infos do not count toward the limit; only the IOQuery and RemoteEvent sinks do, so this
   * path stops storing only once queries fill the context.
   */
  public void addStackInfo(StackInfo info) {
    if (configuration.devEchoIoQueries) {
      log.infoEcho("Saw {} stack info: {}", info.type, info);
    }
    CollectorContext context = CurrentSinks.getAnyActiveContext();
    if (context != null) {
      if (exceedsQueryLimit(context)) {
        log.debug("Too many queries for Request #{}: ignoring stack info {}", context.contextId, obfuscator.formatQuery(info.rawQuery, info.type
            .name()));
        return;
      }
      log.debug("Registered " + info.type + " stack info under Request #" + context.contextId + ": "
          + obfuscator.formatQuery(info.rawQuery, info.type.name()));
      context.getSink(StackInfo.class).add(info);
    }
  }

  @Override
  public void add(IOQuery query) {
    if (configuration.devEchoIoQueries) {
      // Duration is divided by one million for the millisecond figure, so 2,500,000 logs as 2.5
      // ms.
      log.infoEcho("Saw {} query ({} ms): {}", query.type, (query.duration / 1000000.0), query);
    }
    CollectorContext context = CurrentSinks.getAnyActiveContext();
    if (context != null) {
      if (exceedsQueryLimit(context)) {
        log.debug("Too many queries for Request #{}: ignoring {}", context.contextId, obfuscator.formatQuery(query.rawQuery, query.type.name()));
        return;
      }
      log.debug("Registered " + query.type + " query under Request #" + context.contextId + ": "
          + obfuscator.formatQuery(query.rawQuery, query.type.name()));
      context.getSink(IOQuery.class).add(query);
      // The listener hears only about queries that were stored, not ones dropped by the limit or
      // for lack of an active context.
      if (queryListener != null) {
        // Notify the listener about the registered query
        queryListener.finishQuery(query);
      }
    }
  }

  @Override
  public <T> List<T> getQueries(CollectorContext context, ProtocolConverter<IOQuery, T> converter) {
    log.trace("Get IO info for Request #{}", context.contextId);
    List<T> info = new ArrayList<T>();
    collectQueries(context, info, converter);
    log.debug("Calls registered for Request #{} : {} IO Queries", context.contextId, info.size());
    return info;
  }

  @Override
  public List<StackInfo> getOrmQueries(CollectorContext context) {
    List<StackInfo> info = new ArrayList<StackInfo>();
    collectStackInfos(context, info);
    log.debug("StackInfos registered for Request #{} : {}", context.contextId, info.size());
    return info;
  }

  /**
   * A context that has not started is skipped along with its whole subtree.
   */
  private void collectStackInfos(CollectorContext context, List<StackInfo> info) {
    if (!context.isStarted()) {
      return;
    }
    info.addAll(context.getSource(StackInfo.class).getAll());
    for (CollectorContext c : context.childContexts) {
      collectStackInfos(c, info);
    }
  }

  /**
   * Results are appended depth first: a context's own queries, then each child's in childContexts
   * order.
   */
  private <T> void collectQueries(CollectorContext context, List<T> info, ProtocolConverter<IOQuery, T> converter) {
    if (!context.isStarted()) {
      return;
    }
    info.addAll(convertQueries(context.getSource(IOQuery.class).getAll(), context, converter));
    for (CollectorContext c : context.childContexts) {
      collectQueries(c, info, converter);
    }
  }

  private <T> List<T> convertQueries(Collection<IOQuery> sinkGetAll, CollectorContext context, ProtocolConverter<IOQuery, T> converter) {
    List<T> queries = new ArrayList<T>(sinkGetAll.size());
    for (IOQuery query : sinkGetAll) {
      try {
        // A null result drops the query; any throw drops only this query, and the loop goes on
        // with the next.
        T protocolObject = converter.toProtocolObject(query, context);
        if (protocolObject != null) {
          queries.add(protocolObject);
        }
      } catch (Throwable t) {
        // The cause of an ExecutionException is logged in its place, so the log shows the
        // underlying error.
        if (t instanceof ExecutionException && t.getCause() != null) {
          t = t.getCause();
        } else if (t instanceof InterruptedException) {
          // Restore the interrupted state on the current Thread
          Thread.currentThread().interrupt();
        }
        log.error("Error preparing IOQuery " + query, t);
      }
    }
    return queries;
  }

  /**
   * Only the given context's own sinks are counted, not its children; for example, with
   * maxIoQueries at 100, 99 queries plus 1 remote event already refuse the next item.
   */
  private boolean exceedsQueryLimit(CollectorContext context) {
    int count = countQueries(context);
    if (count >= configuration.maxIoQueries) {
      return true;
    }
    return false;
  }

  @Override
  public StackProvider stackProvider() {
    return stackSource;
  }

  @Override
  public boolean isActive() {
    return CurrentSinks.isActive();
  }

  /**
   * Counts remote events as well as direct queries.
   */
  public boolean hasQueries(CollectorContext context) {
    return countQueries(context) > 0;
  }

  private int countQueries(CollectorContext context) {
    return context.getSource(IOQuery.class).size() + context.getSource(RemoteEvent.class).size();
  }

  /**
   * Returns a new list, so callers may change it; it holds this context's direct queries followed
   * by the query inside each remote event, without visiting child contexts.
   */
  public Collection<IOQuery> getAllQueries(CollectorContext context) {
    Collection<IOQuery> queries = new ArrayList<IOQuery>(context.getSource(IOQuery.class).getAll());
    for (RemoteEvent<IOQuery> queueEvent : context.getSource(RemoteEvent.class).getAll()) {
      queries.add(queueEvent.query);
    }
    return queries;
  }

}
