/*
 * Records Cassandra driver calls as SQL-style IO queries on the injected IOCollector.
 * registerTimedRequest unwraps an XrTimedRequest into its statement and time measurement and
 * passes them to registerQuery. registerQuery renders a single statement or a batch twice: once as
 * the plain query text, and once with bound values inlined between {mark} and {/mark}. Only that
 * second form is fed to SqlParserFacade. The injector's constructor call publishes the instance
 * through a static field, so getInstance returns null before then. Exceptions thrown while a query
 * is built or added are logged and do not reach the caller.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.SqlParserFacade;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

@Singleton
public class CassandraCollector
{

  private final static Logger log = LoggerFactory.getLogger("Cassandra");

  /*
   * State
   */
  private IOCollector underlying;
  /**
   * Set only by the constructor; a later construction replaces the instance that getInstance
   * returns.
   */
  private static CassandraCollector INSTANCE;

  /*
   * Constructor (Injected)
   */

  @Inject
  public CassandraCollector(IOCollector underlying)
  {
    this.underlying= underlying;
    CassandraCollector.INSTANCE= this;
  }

  public static CassandraCollector getInstance()
  {
    return INSTANCE;
  }

  /*
   * Interception Methods
   */
  public void registerTimedRequest(Object requestHandler, int fetchDepth, Exception e)
  {
    // A null handler is dropped silently, before any logging.
    if (requestHandler == null)
      return;

    try
    {
      // Any other handler type is only logged at info level and produces no query.
      if (requestHandler instanceof XrTimedRequest)
      {
        XrTimedRequest asTimedRequest= (XrTimedRequest) requestHandler;
        registerQuery(asTimedRequest.__xr__getStatement(),
                      asTimedRequest.__xr__getTime(),
                      fetchDepth,
                      e);
      }
      else
      {
        log.info("Unsupported requestHandler: " + requestHandler);
      }
    }
    catch (Exception ex)
    {
      log.error("Failed to register query: ", ex);
    }
  }

  public void registerQuery(Object query, TimeMeasurement time, int fetchDepth, Exception e)
  {
    // While the underlying collector is inactive nothing is built, so no stack trace is taken and
    // no parsing is done.
    if (!underlying.isActive())
      return;

    try
    {
      // downtimeSql keeps each statement's query text as written and becomes the query text of the
      // record; upstreamSql carries the inlined values and only goes to the parser.
      StringBuilder downtimeSql= new StringBuilder();
      StringBuilder upstreamSql= new StringBuilder();
      if (query instanceof XrCassandraStatement)
      {
        XrCassandraStatement asStatement= (XrCassandraStatement) query;
        downtimeSql.append(asStatement.__xr__getQueryString());
        processStatement(upstreamSql, asStatement);
      }
      else if (query instanceof XrCassandraBatchStatement)
      {
        XrCassandraBatchStatement asBatchStatement= (XrCassandraBatchStatement) query;
        boolean firstStatement= true;
        // A batch of statements A and B renders as begin batch, A, B and apply batch; on separate
        // lines, in both builders, with values inlined only in upstreamSql.
        downtimeSql.append("begin batch\n");
        upstreamSql.append("begin batch\n");
        for (Object stmt : asBatchStatement.__xr__getStatements())
        {
          // The newline goes before every member except the first, so it is written even when that
          // member turns out to be unsupported and is skipped.
          if (!firstStatement)
          {
            downtimeSql.append("\n");
            upstreamSql.append("\n");
          }
          else
          {
            firstStatement= false;
          }
          if (stmt instanceof XrCassandraStatement)
          {
            XrCassandraStatement asStatement= (XrCassandraStatement) stmt;
            downtimeSql.append(asStatement.__xr__getQueryString());
            processStatement(upstreamSql, asStatement);
          }
          else
          {
            log.info("Non supported query reported: " + stmt);
          }
        }
        downtimeSql.append("\napply batch;");
        upstreamSql.append("\napply batch;");
      }
      else
      {
        // Anything that is neither a statement nor a batch, null included, is logged and dropped
        // before a query is built.
        log.info("Non supported query reported: " + query);
        return;
      }
      // The stack trace is captured here, on the registering thread. A null time makes this throw,
      // and the catch below logs it.
      SqlDBIOQuery sqlQuery= new SqlDBIOQuery(IOQueryData.QueryType.cassandra,
            time.startTimeInMillis,
            time.durationInNanos,
            downtimeSql.toString(),
            underlying.stackProvider().getStackTrace(),
            "com.datastax.driver",
            fetchDepth,
            SqlParserFacade.parse(new SqlParsingResult(upstreamSql.toString(), null)),
            e);
      underlying.add(sqlQuery);
    }
    catch (Exception ex)
    {
      log.error("Failed to register query: ", ex);
    }
  }

  private void processStatement(StringBuilder upstreamSql, XrCassandraStatement statement)
  {
    // Statements without bound values are copied unchanged; placeholder rewriting happens only
    // when there are values to inline.
    if (statement.__xr__getParamsLength() > 0)
    {
      String downtimeQueryString= statement.__xr__getQueryString();
      // A named marker followed by a comma or a closing parenthesis becomes '?', so VALUES (:a,
      // :b) turns into VALUES (?, ?). Markers that are already '?' are left as they are.
      String substitutedQueryString= downtimeQueryString.replaceAll(":[a-zA-z\\d\\s]*,", "?,");
      substitutedQueryString= substitutedQueryString.replaceAll(":[a-zA-z\\d\\s]*\\)", "?)");

      // Text pieces and values are interleaved, with piece i followed by value i while i is below
      // the parameter count. With pieces 'VALUES (', ', ' and ')' and the values string x and
      // integer 5, this gives VALUES ('{mark}x{/mark}', {mark}5{/mark}).
      String[] split= StringUtils.split(substitutedQueryString, '?');
      for (int i= 0; i < split.length; i++)
      {
        upstreamSql.append(split[i]);
        if (i < statement.__xr__getParamsLength())
        {
          Object value= statement.__xr__getObjectValue(i);
          maybeAddLiteralCharacter(upstreamSql, value);
          upstreamSql.append("{mark}").append(String.valueOf(value)).append("{/mark}");
          maybeAddLiteralCharacter(upstreamSql, value);
        }
      }
      // A semicolon is appended unless the last piece already ends with one, so the example above
      // gains a trailing ';'.
      if (!split[split.length - 1].trim().endsWith(";"))
        upstreamSql.append(";");
    }
    else
    {
      upstreamSql.append(statement.__xr__getQueryString());
    }
  }

  /**
   * Only String values get single quotes, placed on both sides of the mark. Numbers, null and
   * other objects appear bare through String.valueOf.
   */
  private void maybeAddLiteralCharacter(StringBuilder upstreamSql, Object value)
  {
    // TODO: The literal character might differ depending on the kind of value
    if (value instanceof String)
      upstreamSql.append("'");
  }

}
