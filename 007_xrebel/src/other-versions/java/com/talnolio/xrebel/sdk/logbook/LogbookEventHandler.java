/*
 * Turns log calls into LogbookEntry records held by the collector of the current primary
 * CollectorContext. notify skips the call when there is no context or the calling class is
 * blacklisted. It then adds an entry, or marks the collector truncated once logbookMaxEntries is
 * reached. Each entry holds a message formatted from the first argument, optional method info, and
 * the remaining arguments converted either to object graphs by JsonTransformer or to length-capped
 * strings. The constructor publishes itself statically for getInstance.
 */
package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logbook.LogbookEntry;
import com.talnolio.xrebel.logbook.LogbookMethodInfoSource;
import com.talnolio.xrebel.logbook.LoggingBlacklist;
import com.talnolio.xrebel.logbook.CallerClassFinder;
import com.talnolio.xrebel.logbook.LogbookEntryCollector;
import com.talnolio.xrebel.logbook.LogTextFormatter;
import com.talnolio.xrebel.logbook.json.JsonTransformer;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@Singleton
public class LogbookEventHandler {
  
  private static final Logger log = LoggerFactory.getLogger( "XrLogbook" );

  private final RebelConfiguration config;
  private final JsonTransformer jsonTransformer;
  private final LoggingBlacklist loggingBlacklist;
  private LogbookMethodInfoSource methodInfoSource;

  /**
   * Null until the injector constructs the handler; each construction overwrites it.
   */
  private static LogbookEventHandler INSTANCE;

  @Inject
  public LogbookEventHandler (RebelConfiguration config, LoggingBlacklist loggingBlacklist) {
    this.config = config;
    this.jsonTransformer = new JsonTransformer( config );
    this.loggingBlacklist = loggingBlacklist;
    INSTANCE = this;
  }

  public static LogbookEventHandler getInstance() {
    return INSTANCE;
  }

  /**
   * Optional injection; without it every entry has null method info.
   */
  @Inject(optional = true)
  public void setMethodInfoSource(LogbookMethodInfoSource methodInfoSource) {
    this.methodInfoSource = methodInfoSource;
  }

  /**
   * Every exception is caught and logged, so a failure here never reaches the code that made the
   * log call.
   */
  public void notify( final LogEntryData.LogLevel logLevel, final Object arg1, final Object ... args ) {
    try {
      CollectorContext collectorContext = CurrentSinks.getPrimaryContext();
      if ( collectorContext == null ) {
        return;
      }

      if ( isCallerBlacklisted() ) {
        return;
      }

      // The cast relies on the collector for LogbookEntry being a LogbookEntryCollector, which is
      // what entrySupplier creates.
      LogbookEntryCollector collector = ( LogbookEntryCollector ) collectorContext.getCollector( LogbookEntry.class, new LazyInitializeCollector<LogbookEntry>( entrySupplier ) );
      // With logbookMaxEntries 100, the 101st call adds nothing and only marks the collector
      // truncated.
      if ( collector.size() < config.logbookMaxEntries ) {
        collector.add( makeLogbookEntry( logLevel, arg1, args ) );
      } else {
        collector.markTruncated();
      }
    } catch( Exception e ) {
      log.warn( "Unable to collect log statement", e );
    }
  }

  private boolean isCallerBlacklisted() {
    // If the caller cannot be determined, the call is treated as blacklisted and dropped.
    String callerClass = CallerClassFinder.getCallerClassName( 3 );
    log.trace( "Caller class: {}", callerClass );
    if ( callerClass == null ) {
      log.trace( "Caller class not detected" );
      return true;
    }
    return loggingBlacklist.isBlacklisted( callerClass );
  }

  private LogbookEntry makeLogbookEntry( final LogEntryData.LogLevel logLevel, final Object arg1, final Object ... args ) {
    MethodInfo stackTraceElement = null;
    if ( methodInfoSource != null ) {
      stackTraceElement = methodInfoSource.getMethodInfo();
    }

    String message = null;
    if ( arg1 != null ) {
      message = LogTextFormatter.format( arg1, config.logbookMaxMessageLength );
    }

    // Without extra arguments the entry holds only the formatted first argument.
    if ( args == null || args.length == 0 ) {
      return new LogbookEntry( stackTraceElement, message, null, logLevel );
    }

    // For stream output the value in args[0] replaces the message from arg1, either as a graph
    // with a null message or as formatted text.
    if ( logLevel == LogEntryData.LogLevel.STDERR || logLevel == LogEntryData.LogLevel.STDOUT ) {
      if ( config.logbookObjectGraphs && isObjectGraphEnabled( args[0] ) ) {
        return new LogbookEntry( stackTraceElement, null, new Object[]{ jsonTransformer.toLoggableMap(args[0]) }, logLevel );
      }
      return new LogbookEntry( stackTraceElement, LogTextFormatter.format( args[0], config.logbookMaxMessageLength ), null, logLevel );
    }

    int argsLen = args.length;
    Throwable throwable = null;
    // A trailing Throwable is split off as the entry's exception; for args ["a", ex], argsLen
    // becomes 1 and only "a" is converted.
    if ( args[argsLen-1] instanceof Throwable ) {
      throwable = ( Throwable ) args[argsLen-1];
      throwable.getStackTrace();
      --argsLen;
    }

    Object[] convertedArgs = convertLoggedObjects( args, argsLen );

    return new LogbookEntry( stackTraceElement, message, convertedArgs, logLevel, throwable );
  }

  private Object[] convertLoggedObjects( Object[] args, int argsLen ) {
    if ( config.logbookObjectGraphs ) {
      return convertObjectsToGraphs( args, argsLen );
    } else {
      return convertObjectsToStrings( args, argsLen );
    }
  }

  /**
   * count holds the characters used so far by text arguments, and each text is formatted with the
   * remaining budget. With a limit of 10 and a first argument formatted to 8 characters, the next
   * text gets a limit of 2, and once count reaches 10 later text arguments are dropped. Graph
   * arguments are always added and use none of the budget.
   */
  private Object[] convertObjectsToGraphs( Object[] args, int argsLen ) {
    int count = 0;
    List<Object> convertedArgs = new ArrayList<Object>();
    for ( int ind = 0; ind < argsLen; ++ind ) {
      Object arg = args[ind];

      if ( isObjectGraphEnabled( arg ) ) {
        Map graphObj = jsonTransformer.toLoggableMap( arg );
        if ( graphObj != null ) {
          convertedArgs.add( graphObj );
        } else {
          final String nullStr = "null";
          if ( count < config.logbookMaxMessageLength ) {
            convertedArgs.add( nullStr );
            count += nullStr.length();
          }
        }
      } else {
        if ( count < config.logbookMaxMessageLength ) {
          final String str = LogTextFormatter.format( arg, config.logbookMaxMessageLength - count );
          convertedArgs.add( str );
          count += str.length();
        }
      }
    }

    return convertedArgs.toArray();
  }

  private Object[] convertObjectsToStrings( Object[] args, int argsLen ) {
    int count = 0;
    List<Object> convertedArgs = new ArrayList<Object>();
    // Here count indexes the arguments while ind accumulates characters; the loop stops when
    // either all arguments are done or the character limit is reached.
    for ( int ind = 0; ( count < argsLen ) && ( ind < config.logbookMaxMessageLength ); ++count ) {
      final String str = LogTextFormatter.format( args[count], config.logbookMaxMessageLength - ind );
      convertedArgs.add( str );
      ind += str.length();
    }

    return convertedArgs.toArray();
  }

  private boolean isObjectGraphEnabled( Object arg ) {
    // Null and JDK scalars such as String are logged as text instead of graphs.
    if ( arg == null ) return false;
    return
      // Only objects outside the JDK and JDK collections/maps become graphs
      ( !JsonTransformer.isJdkType( arg ) || JsonTransformer.isContainer( arg ) ) &&
      // char arrays are converted to strings
      !( arg instanceof char[] );
  }

  /**
   * Each call builds a new, empty LogbookEntryCollector.
   */
  private final Callable<Collector<LogbookEntry>> entrySupplier = new Callable<Collector<LogbookEntry>>() {
    @Override
    public Collector<LogbookEntry> call() throws Exception {
      return new LogbookEntryCollector();
    }
  };

}
