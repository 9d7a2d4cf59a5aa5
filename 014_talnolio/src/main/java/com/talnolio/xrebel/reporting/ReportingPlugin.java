package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bootstrap.DefaultEventQueue;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.stats.BookmarkTracker;
import com.talnolio.xrebel.stats.ContextRecorder;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.RequestListener2;
import com.talnolio.xrebel.stats.StatsFlusher;

/**
 * Usage reporting: the daily ping, error reports, the usage events handed to the browser UI and the
 * usage statistics (counted per minute in the statistics cache, moved into the daily statistics).
 */
public class ReportingPlugin extends XRebelPluginModule {

  public ReportingPlugin() {
    super(XRebelPluginType.REPORTING);
  }

  @Override
  protected void configure() {
    // Both are lazily initialized once bound: the ping is scheduled, the security manager event is
    // queued.
    bind(PingReporter.class);
    bind(SecurityManagerReporter.class);
    // Started once the plug-ins are up.
    bind(ErrorReportingStarter.class);

    // Reported events go to the same queue the browser UI drains.
    bind(EventReporter.class).to(DefaultEventQueue.class);

    // The statistics the other plug-ins and the UI routes take as optional.
    bind(StatisticsCache.class);
    bind(StatisticsReporter.class);
    // Each of these is only a default. If another module sets the binding for the same interface,
    // it replaces the one here. Otherwise these reporters serve the statistics.
    OptionalBinder.newOptionalBinder(binder(), ContextRecorder.class).setDefault().to(RequestStatsReporter.class);
    OptionalBinder.newOptionalBinder(binder(), BookmarkTracker.class).setDefault().to(IoStatsReporter.class);
    OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class).setDefault().to(ExceptionsStatsReporter.class);
    OptionalBinder.newOptionalBinder(binder(), RequestListener2.class).setDefault().to(CompletableFutureStatsReporter.class);
    OptionalBinder.newOptionalBinder(binder(), StatsFlusher.class).setDefault().to(DailyStatisticsReporter.class);
    OptionalBinder.newOptionalBinder(binder(), StatisticsProvider.class).setDefault().to(StatsReportBuilder.class);
  }
}
