/*
 * Immutable log record holding the message, its arguments, the level and an optional throwable. It
 * also holds a context with package, class and method names taken from a MethodInfo.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.sdk.protocol.LogContextInfo;
import com.talnolio.xrebel.sdk.protocol.LogEntryData.LogLevel;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.QualifiedClassName;

public class LogbookEntry {
	public final LogContextInfo context;
	public final Object[] args;
	public final LogLevel level;
	public final String message;
	public final Throwable throwable;

	public LogbookEntry(MethodInfo method, String message, Object[] args, LogLevel level) {
		// Same as the full constructor, with no throwable.
		this(method, message, args, level, null);
	}

	public LogbookEntry(MethodInfo method, String message, Object[] args, LogLevel level, Throwable throwable) {
		this.args = args;
		this.level = level;
		this.message = message;
		this.throwable = throwable;

		// A null method leaves context null. Otherwise fqnClassName is split into package and
		// class names.
		if (method != null) {
			QualifiedClassName fqn = new QualifiedClassName(method.fqnClassName);
			this.context = new LogContextInfo(fqn.packageName, fqn.className, method.methodName);
		} else {
			this.context = null;
		}
	}
}
