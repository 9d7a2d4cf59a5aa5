/*
 * Records IO queries into the collector of the currently active request context and later converts
 * them for output. add drops queries that arrive with no active context. It then feeds the
 * optional stats and exception reporters and enforces a per-context query limit from
 * configuration. Only after that does it store the query in a lazily supplied collector and notify
 * the listener when the collector accepts it. getIOEvents reads the stored queries back from a
 * request context and maps each one through a converter, skipping failures.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.QueryStatsCollector;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CollectorImpl;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryListener2;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@Singleton
public class IOManager implements IOCollector, IOProvider {

  private static final Logger        log                    = LoggerFactory.getLogger("IO");

  private final RebelConfiguration   configuration;
  private final StackProvider        stackProvider;

  @Nullable
  private final IOQueryListener      queryListener;

  @Nullable
  private final ExceptionsReporting  exceptionsReporting;

  @Nullable
  private final IOQueryListener2     statsReporter;

  private final boolean              limitEnabled;

  /**
   * Reads collectQueryStats each time it is invoked, choosing a QueryStatsCollector when true and
   * a plain CollectorImpl otherwise.
   */
  private final Callable<Collector<IOQuery>> collectorFactory = new Callable<Collector<IOQuery>>() {
    @Override
    public Collector<IOQuery> call() throws Exception {
      return createCollector();
    }

    private Collector<IOQuery> createCollector() {
      return configuration.collectQueryStats ? new QueryStatsCollector() : new CollectorImpl<IOQuery>();
    }
  };

  @Inject
  public IOManager(
      RebelConfiguration configuration,
      StackProvider stackProvider,
      Optional<IOQueryListener> queryListener,
      Optional<ExceptionsReporting> exceptionsReporting,
      Optional<IOQueryListener2> statsReporter) {
    this.configuration = configuration;
    // a negative limit disables the query count limit
    this.limitEnabled = configuration.ioQueryLimit >= 0;
    this.stackProvider = stackProvider;
    this.queryListener = queryListener.orNull();
    this.exceptionsReporting = exceptionsReporting.orNull();
    this.statsReporter = statsReporter.orNull();
  }

  @Override
  public void add(IOQuery query) {
    CollectorContext sink = CurrentSinks.getAnyActiveContext();
    // Without an active context the query is dropped before any reporter sees it.
    if (sink == null) return;

    // Stats and exception reporting run before the limit check, so they also count queries that
    // end up not being stored.
    if (statsReporter != null) {
      statsReporter.onIOQuery(query, sink);
    }

    if (query.exception != null && exceptionsReporting != null) {
      exceptionsReporting.recordIoException();
    }

    if (isQueryLimitExceeded(sink)) {
      log.trace("Exceeded query count limit for Request #{}", sink.contextId);
      return;
    }

    log.trace("Registered {} query under Request #{}", query.type, sink.contextId);
    // The factory is passed wrapped in LazyInitializeCollector instead of being called here.
    Collector<IOQuery> collector = sink.getCollector(IOQuery.class, new LazyInitializeCollector<IOQuery>(this.collectorFactory));
    // The listener hears only about queries the collector accepted, that is, where add returned
    // true.
    if (collector.add(query) && queryListener != null) {
      queryListener.finishQuery(query);
    }
  }

  @Override
  @Nonnull
  public <T> List<T> getIOEvents(RequestContext context, ProtocolConverter<IOQuery, T> converter) {
    log.trace("Get IO info for Request #{}", context.contextId);
    Collection<IOQuery> callCollection = context.getElements(IOQuery.class);
    log.debug("Calls registered for Request #{} : {} IO Queries", context.contextId, callCollection.size());
    return convertQueries(callCollection, context, converter);
  }

  private <T> List<T> convertQueries(Collection<IOQuery> queryCollection, RequestContext context, ProtocolConverter<IOQuery, T> converter) {
    List<T> querys = new ArrayList<T>(queryCollection.size());
    // Each query is converted on its own: a null result is left out, and a throwing conversion is
    // logged and skipped, so one bad query does not drop the rest.
    for (IOQuery queryInfo : queryCollection) {
      try {
        T result = converter.toProtocolObject(queryInfo, context);
        if (result != null) {
          querys.add(result);
        }
      } catch (Throwable t) {
        // An ExecutionException is unwrapped to its cause for the log. An InterruptedException
        // restores the thread's interrupt flag, which throwing it had cleared.
        if (t instanceof ExecutionException && t.getCause() != null) {
          t = t.getCause();
        } else if (t instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        log.error("Error preparing IOQuery " + queryInfo, t);
      }
    }
    return querys;
  }

  private boolean isQueryLimitExceeded(CollectorContext sink) {
    // With ioQueryLimit 100, a context already holding 100 queries rejects the 101st. A limit of 0
    // still enables the check and rejects every query.
    return limitEnabled && sink.getElementCount(IOQuery.class) >= configuration.ioQueryLimit;
  }

  @Override
  public StackProvider stackProvider() {
    return stackProvider;
  }

  @Override
  public boolean isActive() {
    return CurrentSinks.isActive();
  }
}
