/*
 * Converts collected ThrowableData and its chain of causes into ThrowableDataWire objects stamped
 * with the request context's id; toProtocolObject casts its untyped input and forwards to convert.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.UUID;

@Singleton
public class ThrowableDataConverter implements ProtocolConverter {

  public ThrowableDataWire convert(ThrowableData throwableData, RequestContext requestContext) {
    UUID contextId = requestContext.contextId;
    return this.convertThrowable(throwableData, contextId);
  }

  private ThrowableDataWire convertThrowable(ThrowableData throwableData, UUID contextId) {
    ThrowableDataWire cause = null;
    // The cause chain is converted recursively before its holder, so a throwable with two nested
    // causes yields three nested wire objects that all carry the same contextId.
    if (throwableData.cause != null) {
      cause = this.convertThrowable(throwableData.cause, contextId);
    }
    // The class name is sent only when shouldShowClassName is set, and the message is whatever
    // getMessage returns, null included.
    return new ThrowableDataWire(throwableData.id, contextId,
        throwableData.shouldShowClassName ? throwableData.throwable.getClass().getName() : null,
        throwableData.throwable.getMessage(), throwableData.created, cause, this.convertStackTrace(throwableData.stackTrace));

  }

  private StackTraceElem[] convertStackTrace(StackTraceElement[] stackTrace) {
    // One StackTraceElem per frame, keeping the original length and order.
    final StackTraceElem[] result = new StackTraceElem[stackTrace.length];
    for (int i = 0; i < stackTrace.length; i++) {
      result[i] = new StackTraceElem(stackTrace[i]);
    }
    return result;
  }

  @Override
  public Object toProtocolObject(Object input, RequestContext requestContext) {
    ThrowableData throwableData = (ThrowableData)input;
    return convert(throwableData, requestContext);
  }
}
