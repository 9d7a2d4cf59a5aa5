/*
 * Converts a LogbookEntry into a LogEntryData protocol object. When the entry's throwable already
 * has an id in the request context, only that id is sent. Otherwise the whole cause chain is
 * converted recursively into nested ThrowableDataWire objects with fresh UUIDs and copied stack
 * frames.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.logbook.LogbookEntry;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.Iterator;
import java.util.UUID;

@Singleton
public class LogEntryProtocolConverter implements ProtocolConverter {

  public LogEntryData toLogEntryData(LogbookEntry entry, RequestContext context) {
    // throwableData stays null when an id is found or when the entry has no throwable.
    UUID throwableId = AbstractCassandraStyleIOConverter.findThrowableId(entry.throwable, context);
    ThrowableDataWire throwableData = null;
    
    if (throwableId == null && entry.throwable != null) {
      throwableData = toThrowableData(new ThrowableChainIterator(entry.throwable));
    }
    
    return new LogEntryData(
      entry.timestamp, 
      entry.level, 
      entry.loggerName, 
      entry.message,
      throwableId, 
      throwableData);
  }
  
  /**
   * Takes the iterator's head first and then converts the rest, so the first throwable becomes the
   * outermost object and each later one the cause of the one before. At least one element is
   * needed, because next is called unconditionally, and recursion depth equals the chain length.
   */
  private ThrowableDataWire toThrowableData(Iterator<Throwable> throwables) {
    ThrowableDataWire cause = null;
    
    Throwable throwable = throwables.next();
    
    if (throwables.hasNext()) {
      cause = toThrowableData(throwables);
    }
    
    return new ThrowableDataWire(
      UUIDProvider.generate(),
      null,
      throwable.getClass().getName(),
      throwable.getMessage(),
      0,
      cause,
      toStackTraceElems(throwable.getStackTrace())
    );
  }
  
  /**
   * A null frame array becomes an empty array; otherwise each frame is wrapped in order.
   */
  private StackTraceElem[] toStackTraceElems(StackTraceElement[] stackTraceElems) {
    if (stackTraceElems == null) {
      return new StackTraceElem[0];
    } else {
      StackTraceElem[] elems = new StackTraceElem[stackTraceElems.length];
      for (int i=0; i<stackTraceElems.length; i++) {
        elems[i] = new StackTraceElem(stackTraceElems[i]);
      }
      return elems;
    }
  }

  @Override
  public Object toProtocolObject(Object data, RequestContext context) {
    // The cast throws ClassCastException for any data that is not a LogbookEntry.
    return toLogEntryData((LogbookEntry)data, context);
  }

}
