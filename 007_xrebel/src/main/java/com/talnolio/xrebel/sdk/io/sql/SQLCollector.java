/*
 * Receives each intercepted JDBC query with its timing, parse-result future, processing info and
 * optional exception, and turns it into a recorded I/O event. If a registered custom handler
 * accepts the query's owner object, that handler gets the query. Otherwise a SqlDBIOQuery record
 * is built and added to the shared IOCollector. The injector-built singleton publishes itself in a
 * static field so code outside injection can reach it through getInstance.
 */
package com.talnolio.xrebel.sdk.io.sql;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

@Singleton
public final class SQLCollector {

    @Inject
    public SQLCollector(IOCollector collector, RebelConfiguration config, Set<JdbcQueryHandler> customHandlers) {
        // Publishing here means getInstance returns null until the injector has constructed this
        // class, and any later construction replaces the published instance.
        INSTANCE = this;

        this.collector = collector;
        this.skipShowWarnings = config.skipShowWarnings;
        this.customHandlers = customHandlers;
    }

    private static volatile SQLCollector INSTANCE;
    public static SQLCollector getInstance() {
        return INSTANCE;
    }

    private final boolean skipShowWarnings;

    public final IOCollector collector;
    public synchronized void registerQuery(Object owner, IOQueryData.QueryType type, String query, Future<SqlParsingResult> sqlParseResultFuture, TimeMeasurement timeMeasurement, ProcessingInfo processingInfo, Exception exception) {
        // The SHOW WARNINGS filter applies only when the query type's enum constant is named sql;
        // other types go straight to dispatch.
        if ("sql".equals(type.name())) {
            // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale.
            // Only an exact match is dropped, so "show warnings" is skipped but "SHOW WARNINGS;"
            // with a semicolon is still recorded.
            if (skipShowWarnings && query.toUpperCase(Locale.ENGLISH).equals("SHOW WARNINGS")) {
                return;
            }
        }
        // A custom handler takes precedence, and no default record is created for queries it
        // accepts.
        JdbcQueryHandler customHandler = findCustomHandler(owner);
        if (customHandler != null) {
            customHandler.handleQuery(type, query, sqlParseResultFuture, timeMeasurement, processingInfo, exception);
        } else {
            // The driver type comes from the owner's runtime class name, and the stack trace comes
            // from the collector's stack provider at registration time.
            SqlDBIOQuery sql = new SqlDBIOQuery(
                    type,
                    timeMeasurement.startTimeInMillis,
                    timeMeasurement.durationInNanos,
                    query,
                    collector.stackProvider().getStackTrace(),
                    JdbcDriverType.forClassName(owner.getClass().getName()).name(),
                    sqlParseResultFuture,
                    processingInfo
            );
            // Null when called through the six-argument overload.
            sql.exception = exception;
            collector.add(sql);
        }
    }

    public void registerQuery(Object owner, IOQueryData.QueryType type, String query, Future<SqlParsingResult> sqlParseResultFuture, TimeMeasurement timeMeasurement, ProcessingInfo processingInfo) {
        registerQuery(owner, type, query, sqlParseResultFuture, timeMeasurement, processingInfo, null);
    }

    /**
     * Returns the first accepting handler in the set's iteration order, or null when none accepts
     * or the set is empty.
     */
    private JdbcQueryHandler findCustomHandler(Object owner) {
        for (JdbcQueryHandler customHandler : customHandlers) {
            if (customHandler.accepts(owner)) {
                return customHandler;
            }
        }

        return null;
    }

    private final Set<JdbcQueryHandler> customHandlers;

}
