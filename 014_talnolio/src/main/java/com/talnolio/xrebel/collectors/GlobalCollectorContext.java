/*
 * A collector context that lives outside any request. It hands out a query collector and, when
 * configured, a throwable collector, and returns an empty collector for every other data type.
 * Each query it receives is wrapped at once in its own new OTHER context and passed to the request
 * finisher, so queries made with no active request still reach the finished-request pipeline.
 * Whether collection runs is decided by configuration and the UI listener.
 */
package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.UUID;

public class GlobalCollectorContext extends CollectorContext {

  private final RequestFinisher finisher;
  private final QueryCollector queryCollector = new QueryCollector();
  private final Collector<ThrowableData> throwableCollector;
  private final XRebelUIListener uiListener;
  private final RebelConfiguration configuration;

  public GlobalCollectorContext(RequestFinisher finisher, XRebelExecutorService executor, RebelConfiguration configuration, XRebelUIListener uiListener) {
    // The context id is fixed rather than random, so every instance carries the same id.
    super(ContextType.OTHER, UUID.fromString("0-0-0-0-0"));

    this.finisher = finisher;
    this.throwableCollector = configuration.collectThrowables ? new ThrowableCollector(executor, finisher) : Collector.EMPTY;
    this.uiListener = uiListener;
    this.configuration = configuration;
  }

  @Override
  public boolean isStarted() {
    // Collection needs collectors enabled, and then either the collect-before-render option or a
    // UI that has already rendered.
    return configuration.collectorsEnabled && (configuration.collectBeforeUIRendered || uiListener.isUIRendered());
  }

  @Override
  public <E> Collector<E> getCollectorOrDefault(Class<E> type) {
    if (type.equals(IOQuery.class)) {
      @SuppressWarnings("unchecked")
      Collector<E> result = (Collector<E>) queryCollector;
      return result;
    } else if (type.equals(ThrowableData.class)) {
      @SuppressWarnings("unchecked")
      Collector<E> result = (Collector<E>) throwableCollector;
      return result;
    } else {
      return Collector.EMPTY;
    }
  }

  @Override
  public <E> Collector<E> getCollector(Class<E> type, LazyInitializeCollector<E> lazyCollector) {
    // The lazy collector argument is ignored; only the fixed collectors above are ever returned.
    return getCollectorOrDefault(type);
  }

  private class QueryCollector extends Collector.EmptyCollector {
    public boolean submitQuery(IOQuery query) {
      RequestContext ctx = new RequestContext(new NoContextData(Thread.currentThread().getName()), ContextType.OTHER);
      // The ORM query link is cleared before the query is added to the new context and finished.
      query.ormQuery = null;
      ctx.getCollectorOrDefault(IOQuery.class).add(query);
      finisher.finishRequest(ctx);
      return true;
    }

    @Override
    public boolean add(Object o) {
      return submitQuery((IOQuery)o);
    }
  }
}
