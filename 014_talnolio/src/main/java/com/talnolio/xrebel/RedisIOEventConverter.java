/*
 * Turns a recorded Redis query into an IO event carrying two renderings of the same message: plain
 * text, and marked text in which each argument is wrapped in {mark} and {/mark}. The hash is
 * computed from the marked text. Both renderings walk the message tree recursively. A message
 * without sub-messages prints its command and arguments, while one with sub-messages prints a
 * header and then each child. Arguments are decoded as UTF-8, with invalid bytes and control
 * characters shown as an ellipsis and runs of ellipses collapsed to one.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.SimpleIOEvent;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

@Singleton
public class RedisIOEventConverter extends IOQueryConverter {

  static final String ellipsis = String.valueOf('\u2026');

  /**
   * Matches any Unicode "Other" category character: control, format, unassigned, private-use or
   * surrogate.
   */
  private final Pattern controlCharPattern = Pattern.compile("\\p{C}");

  /**
   * The backreference matches two or more ellipses in a row, which replaceAll with $1 reduces to
   * one.
   */
  private final Pattern repeatedEllipsisPattern = Pattern.compile("(" + ellipsis + ")\\1+");

  public RedisIOEventConverter() {
    super(RedisIOQuery.class);
  }

  public IOEvent convert(IOQuery ioQuery, RequestContext ctx) {
    RedisIOQuery query = (RedisIOQuery) ioQuery;
    // Computed once so the same string serves as marked text and as the hash input.
    String markedText = toMarkedText(query);
    return new SimpleIOEvent(
        ioQuery.queryId,
        ioQuery.type,
        toPlainText(query),
        markedText,
        ioQuery.timestamp,
        ioQuery.duration,
        ioQuery.numRowsProcessed,
        getThrowableId(ioQuery.exception, ctx),
        IOEvent.generateHash(markedText),
        getSamplingInfo(ioQuery)
    );
  }

  private String toPlainText(RedisIOQuery query) {
    StringBuilder text = new StringBuilder();
    appendMessage(query.message, text, false);
    return text.toString();
  }

  private String toMarkedText(RedisIOQuery query) {
    StringBuilder text = new StringBuilder();
    appendMessage(query.message, text, true);
    return text.toString();
  }
  
  private void appendMessage(RedisIOQuery.Message message, StringBuilder text, boolean markParameters) {
    if (message.subMessages.isEmpty()) {
      text.append(message.cmd);
      appendRedisCommand(message, text, markParameters);
    } else {
      appendPipelinedCommands(message, text, markParameters);
    }
  }

  private void appendPipelinedCommands(RedisIOQuery.Message message, StringBuilder text, boolean markParameters) {
    // For a non-MULTI parent with command C and children SET a 1 and GET a, the plain text is
    // "Pipeline: C, SET a 1, GET a". The marked text puts each part on its own line with arguments
    // wrapped.
    boolean useInlineFormat = !markParameters;
    final String subMessageSeparator = useInlineFormat ? ", " : "\n";
    // A MULTI parent prints only its command, and its own arguments are not shown.
    if (isMulti(message)) {
      text.append(message.cmd);
    } else {
      if (useInlineFormat) {
        text.append("Pipeline: ");
      }
      text.append(message.cmd);
      appendRedisCommand(message, text, markParameters);
    }
    for (int i = 0; i < message.subMessages.size(); ++i) {
      text.append(subMessageSeparator);
      appendMessage(message.subMessages.get(i), text, markParameters);
    }
  }

  private void appendRedisCommand(RedisIOQuery.Message message, StringBuilder text, boolean markParameters) {
    for (byte[] param : message.requestBody) {
      text.append(' ');
      if (markParameters)
        text.append("{mark}");
      try {
        text.append(decodeArgument(param));
      } catch (CharacterCodingException utf8DecodeError) {
        // String.valueOf on a byte array resolves to the Object overload, giving the array's
        // default identity text rather than its content.
        text.append(String.valueOf(param));
      }
      if (markParameters)
        text.append("{/mark}");
    }
  }

  private String decodeArgument(byte[] arg) throws CharacterCodingException {
    CharBuffer decoded = utf8Decoder().decode(ByteBuffer.wrap(arg));
    // The bytes a, NUL, SOH, b decode to a, two ellipses, b, and then collapse to a single
    // ellipsis between a and b.
    String sanitized = controlCharPattern.matcher(decoded).replaceAll(ellipsis);
    return repeatedEllipsisPattern.matcher(sanitized).replaceAll("$1").toString();
  }

  private CharsetDecoder utf8Decoder() {
    // A new decoder for every argument, since a CharsetDecoder keeps state between calls and this
    // object is a singleton.
    CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
    utf8Decoder.replaceWith(ellipsis);
    // Malformed or unmappable input is replaced with the ellipsis rather than raising
    // CharacterCodingException.
    utf8Decoder.onMalformedInput(CodingErrorAction.REPLACE);
    utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    return utf8Decoder;
  }

  private boolean isMulti(RedisIOQuery.Message message) {
    return "MULTI".equalsIgnoreCase(message.cmd);
  }
  
  @Override
  public Object toProtocolObject(Object object, RequestContext ctx) {
    return convert((IOQuery) object, ctx);
  }
}
