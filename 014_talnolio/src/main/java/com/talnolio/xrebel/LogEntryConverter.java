/*
 * Converts logbook entries into protocol LogEntryData. When the request context already yields an
 * id for the entry's throwable, only that id is sent. Otherwise the whole cause chain is
 * serialized into nested ThrowableDataWire objects that carry stack traces.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.logbook.LogbookEntry;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.exceptions.CauseIterator;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.Iterator;
import java.util.UUID;

@Singleton
public class LogEntryConverter implements ProtocolConverter {

	public LogEntryData toLogEntryData(LogbookEntry entry, RequestContext requestContext) {
		UUID throwableId = IOQueryConverter.getThrowableId(entry.throwable, requestContext);
		ThrowableDataWire exception = null;
		// Both id and exception stay null when the entry has no throwable.
		if (throwableId == null && entry.throwable != null) {
			exception = toThrowableWire(new CauseIterator(entry.throwable));
		}
		return new LogEntryData(entry.contextInfo, entry.level, entry.message, entry.args, throwableId, exception);
	}

	/**
	 * Each call takes one throwable and builds the rest of the chain first as its cause; for
	 * example, A caused by B caused by C becomes A→B→C. The iterator must have at least one
	 * element.
	 */
	private ThrowableDataWire toThrowableWire(Iterator<Throwable> throwableChain) {
		ThrowableDataWire cause = null;
		Throwable t = throwableChain.next();
		if (throwableChain.hasNext()) {
			cause = toThrowableWire(throwableChain);
		}
		return new ThrowableDataWire(UUIDProvider.generate(), null, t.getClass().getName(),
				t.getMessage(), 0L, cause, toStackTraceElems(t.getStackTrace()));
	}

	private StackTraceElem[] toStackTraceElems(StackTraceElement[] stackTrace) {
		// A null stack trace becomes an empty array.
		if (stackTrace == null) {
			return new StackTraceElem[0];
		} else {
			StackTraceElem[] elems = new StackTraceElem[stackTrace.length];
			for (int i = 0; i < stackTrace.length; i++) {
				elems[i] = new StackTraceElem(stackTrace[i]);
			}
			return elems;
		}
	}

	@Override
	public Object toProtocolObject(Object object, RequestContext requestContext) {
		return toLogEntryData((LogbookEntry) object, requestContext);
	}

}
