/*
 * Turns a captured Cassandra query into a QueryIOEvent carrying both the plain CQL and a copy with
 * bound values spliced into the '?' placeholders inside {mark} tags. A batch is rendered between
 * "begin batch" and "apply batch;" lines, one statement per line, and named parameters are
 * rewritten to '?' before splicing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.CassandraIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.QueryIOEvent;

public class CassandraIOConverter extends IOQueryConverter {

  private static final Logger logger = LoggerFactory.getLogger("SQLQuery");

  public CassandraIOConverter() {
    super(CassandraIOQuery.class);
  }

  public IOEvent createEvent(IOQuery o, RequestContext ctx) {
    CassandraIOQuery iO = (CassandraIOQuery) o;
    logger.trace("Processing query: {}", o.title);
    try {
      String query;
      String queryWithParams;
      // With no single statement the query is treated as a batch.
      if(iO.statement != null) {
        query = iO.statement.query;
        StringBuilder sb = new StringBuilder();
        appendStatement(sb, iO.statement);
        queryWithParams = sb.toString();
      } else {
        query = batchQueryText(iO.batch);
        queryWithParams = batchQueryWithParams(iO.batch);
      }
      // The hash comes from the text without values, so bound values do not change it.
      return new QueryIOEvent(
              o.queryId,
              o.type,
              o.timestamp,
              o.duration,
              query,
              queryWithParams,
              o.numRowsProcessed,
              null,
              getThrowableId(o.exception, ctx),
              o.driverName,
              IOEvent.generateHash(query),
              getSamplingInfo(o));
    } catch (Exception e) {
      // Any failure while rendering, a null batch included, becomes XRebelFatalException.
      throw new XRebelFatalException(e);
    }
  }

  private String batchQueryText(CassandraIOQuery.Batch batch) {
    StringBuilder sb = new StringBuilder("begin batch\n");
    for (CassandraIOQuery.Statement statement : batch.statements) {
      sb.append(statement.query).append("\n");
    }
    return sb.append("apply batch;").toString();
  }

  private String batchQueryWithParams(CassandraIOQuery.Batch batch) {
    StringBuilder sb = new StringBuilder("begin batch\n");
    for (CassandraIOQuery.Statement statement : batch.statements) {
      appendStatement(sb, statement);
      sb.append("\n");
    }
    return sb.append("apply batch;").toString();
  }

  private void appendStatement(StringBuilder sb, CassandraIOQuery.Statement statement) {
    // Parameters fill the '?' gaps in order, and gaps beyond the last parameter get no value. For
    // example, "select * from t where a=? and b=?" with 1 and 'x' splits into "select * from t
    // where a=", " and b=" and "". It gives "select * from t where a={mark}1{/mark} and
    // b='{mark}x{/mark}';", with ';' added because the last piece lacks one.
    if(statement.parameters.length > 0) {
      String query = replaceNamedParams(statement.query);
      String[] split = StringUtils.splitPreserveAllTokens(query, '?');
      for (int i=0; i<split.length; i++) {
        sb.append(split[i]);
        if (i < statement.parameters.length) {
          sb.append(markQueryParam(statement.parameters[i]));
        }
      }
      if (!split[split.length - 1].trim().endsWith(";")) {
        sb.append(";");
      }
    } else {
      sb.append(statement.query);
    }
  }

  private String replaceNamedParams(String query) {
    StringBuilder buffer = new StringBuilder();
    // Splitting after each quote means a piece ending in a quote with no space before it is the
    // inside of a string literal, and it is left alone. Elsewhere ":a," and ":b)" forms become
    // "?," and "?)", so "values (:a, :b)" turns into "values (?, ?)".
    for(String word : query.split("(?<=')")) {
      if (word != null && (!word.endsWith("'") || word.endsWith(" '"))) {
        word = word.replaceAll(":[a-zA-z\\d\\s]*,", "?\\,");
        word = word.replaceAll(":[a-zA-z\\d\\s]*\\)", "?\\)");
      }
      buffer.append(word);
    }
    return buffer.toString();
  }

  private String markQueryParam(String param) {
    if (param.length() > 1 && param.startsWith("'") && param.endsWith("'")) {
      return "'{mark}" + param.substring(1, param.length() - 1) + "{/mark}'";
    } else {
      return "{mark}" + param + "{/mark}";
    }
  }

  @Override
  public Object toProtocolObject(Object originalImplementation, RequestContext ctx) {
    return createEvent((IOQuery) originalImplementation, ctx);
  }
}
