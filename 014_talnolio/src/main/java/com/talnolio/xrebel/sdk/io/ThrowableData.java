/*
 * Wraps a throwable with its own copy of a stack trace and a link to another ThrowableData for its
 * cause, so a chain of causes becomes a linked list. Each instance gets an id from UUIDProvider
 * and a creation time in milliseconds when it is built.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public class ThrowableData {
	public final UUID id;
	public final Throwable throwable;
	public final ThrowableData cause;
	public final StackTraceElement[] stackTrace;
	public final long created;
	public final boolean shouldShowClassName;

	/**
	 * id and created are fixed inside the constructor, and callers cannot supply them.
	 */
	public ThrowableData(Throwable throwable, ThrowableData cause, StackTraceElement[] stackTrace, boolean shouldShowClassName) {
		this.id = UUIDProvider.generate();
		this.created = System.currentTimeMillis();
		this.throwable = throwable;
		this.cause = cause;
		this.stackTrace = stackTrace;
		this.shouldShowClassName = shouldShowClassName;
	}

	/**
	 * throwable.toString() may be overridden and throw; the id-based fallback keeps toString from failing.
	 */
	@Override
	public String toString() {
		try {
			return throwable.toString();
		} catch (Exception e2) {
			return "ThrowableData[" + id + "]";
		}
	}
}
