/*
 * Turns a finished XrRedisMessage into a DBIOQuery. The query carries two renderings of the
 * command, its creation time, its duration, its exception and a row count from RedisRowCounter.
 * The plain rendering stays on one line. The marked rendering puts each batched command on its own
 * line and wraps every argument in {mark} and {/mark}. Arguments are decoded as UTF-8, and each
 * run of undecodable or nonprintable characters is shown as a single ellipsis.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.regex.Pattern;

public class RedisQueryBuilder {

  private static final String MARK = "{mark}";
  private static final String MARK_CLOSED = "{/mark}";

  private final RedisRowCounter rowCounter = new RedisRowCounter();

  /**
   * The ellipsis shown in place of undecodable or nonprintable characters.
   */
  protected static final String NON_UTF_REPLACEMENT = String.valueOf('\u2026');
  /**
   * \p{C} covers control, format, unassigned, private-use and surrogate characters.
   */
  private final Pattern nonPrintableSearch = Pattern.compile("\\p{C}");
  /**
   * Matches two or more ellipses in a row, so each run can be collapsed to one.
   */
  private final Pattern duplicateSearch = Pattern.compile("(" + NON_UTF_REPLACEMENT + ")\\1+");

  /**
   * The message is formatted twice, once plain and once marked, into separate builders.
   */
  public IOQuery build(XrRedisMessage xrRedisMessage, StackTraceBuilder stackTraceBuilder) {
    StringBuilder sb = new StringBuilder();
    StringBuilder marked = new StringBuilder();
    formatQuery(xrRedisMessage, sb, false);
    formatQuery(xrRedisMessage, marked, true);

    return new DBIOQuery(
        IOQueryData.QueryType.redis,
        xrRedisMessage.getCreated(),
        xrRedisMessage.getDuration(),
        sb.toString(),
        marked.toString(),
        stackTraceBuilder,
        "redis.clients.jedis",
        rowCounter.countRows(xrRedisMessage),
        xrRedisMessage.getException());
  }

  /**
   * A message with sub-messages is treated as a batch. Otherwise it prints as its name followed by
   * its arguments.
   */
  private void formatQuery(XrRedisMessage xrRedisMessage, StringBuilder sb, boolean marked) {
    if (xrRedisMessage.getSubMessages().isEmpty()) {
      sb.append(xrRedisMessage.getCmd());
      formatParams(xrRedisMessage, sb, marked);
    } else {
      formatBatchQuery(xrRedisMessage, sb, marked);
    }
  }

  /**
   * A MULTI prints only its name. Any other batch head also prints its arguments, with a
   * "Pipeline: " prefix in the plain form. Sub-messages are walked from the end, which undoes
   * their reversed storage: head A with subMessages [C, B] renders plainly as "Pipeline: A a, B b,
   * C c".
   */
  private void formatBatchQuery(XrRedisMessage xrRedisMessage, StringBuilder sb, boolean marked) {
    boolean singleLine = !marked;
    String delimeter = singleLine ? ", " : "\n";
    if (isMultiExec(xrRedisMessage)) {
      sb.append(xrRedisMessage.getCmd());
    } else {
      if (singleLine) {
        sb.append("Pipeline: ");
      }
      sb.append(xrRedisMessage.getCmd());
      formatParams(xrRedisMessage, sb, marked);
    }

    for (int i = xrRedisMessage.getSubMessages().size() - 1; i >= 0; i--) {
      sb.append(delimeter);
      formatQuery(xrRedisMessage.getSubMessages().get(i), sb, marked);
    }
  }

  /**
   * Each argument gets a leading space, giving output such as "GET key". requestBody must not be
   * null here.
   */
  private void formatParams(XrRedisMessage xrRedisMessage, StringBuilder sb, boolean marked) {

    for (byte[] b : xrRedisMessage.getRequestBody()) {
      sb.append(' ');
      if (marked) {
        sb.append(MARK);
      }
      formatObject(b, sb);
      if (marked) {
        sb.append(MARK_CLOSED);
      }
    }
  }

  /**
   * Renders recursively. A message prints its command, arguments, response and its own
   * sub-messages across several lines. A list is bracketed with no separators. A byte array is
   * decoded, a byte[][] joins its decoded arrays, and anything else uses String.valueOf.
   */
  private void formatObject(Object resultArg, StringBuilder builder) {
    if (resultArg instanceof XrRedisMessage) {
      XrRedisMessage result = (XrRedisMessage) resultArg;
      builder.append(result.getCmd()).append(' ');
      if (result.getRequestBody() != null) {
        for (byte[] bytes : result.getRequestBody()) {
          builder.append(' ');
          formatObject(bytes, builder);
        }
      }
      builder.append("\n");

      formatObject(result.getResponseBody(), builder);
      builder.append("\n");
      for (XrRedisMessage m : result.getSubMessages()) {
        formatObject(m, builder);
      }
    } else if (resultArg instanceof List) {
      List list = (List)resultArg;
      builder.append('[');
      for (Object child : list) {
        formatObject(child, builder);
      }
      builder.append(']');
    } else if (resultArg instanceof byte[]) {
      byte[] byteArray = (byte[])resultArg;
      try {
        builder.append(formatBytes(byteArray));
      } catch (CharacterCodingException e) {
        // Falls back to the array's identity string, such as [B@ followed by a hash, rather than
        // its content.
        builder.append(String.valueOf(byteArray));
      }
    } else if (resultArg instanceof byte[][]) {
      byte[][] byteArray = (byte[][])resultArg;
      for (byte[] bytes : byteArray) {
        formatObject(bytes, builder);
      }
    } else {
      builder.append(String.valueOf(resultArg));
    }
  }

  /**
   * For example, the bytes for "a", two NUL characters and "b" decode to a\0\0b, then become a……b,
   * then a…b.
   */
  private String formatBytes(byte[] bytes) throws CharacterCodingException {
    CharBuffer chars = createDecoder().decode(ByteBuffer.wrap(bytes));
    String printable = nonPrintableSearch.matcher(chars).replaceAll(NON_UTF_REPLACEMENT);
    return duplicateSearch.matcher(printable).replaceAll("$1").toString();
  }

  /**
   * A CharsetDecoder keeps state and is not thread-safe, so a new one is made on every call.
   * REPLACE turns bad input into the ellipsis instead of raising an error.
   */
  private CharsetDecoder createDecoder() {
    CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
    decoder.replaceWith(NON_UTF_REPLACEMENT);
    decoder.onMalformedInput(CodingErrorAction.REPLACE);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    return decoder;
  }


  /**
   * Unlike RedisRowCounter's check for MULTI, this comparison ignores case.
   */
  private boolean isMultiExec(XrRedisMessage xrRedisMessage) {
    return "MULTI".equalsIgnoreCase(xrRedisMessage.getCmd());
  }
}
