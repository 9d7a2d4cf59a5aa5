/*
 * Holds one captured log statement: its message, format arguments, level, optional throwable, and
 * where it was logged. The location is built from a MethodInfo at construction, and every field is
 * public and final.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.sdk.protocol.LogContextInfo;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.util.FqnClassName;

public class LogbookEntry
{
	public final String message;

	public final LogContextInfo contextInfo;

	public final LogEntryData.LogLevel level;

	public final Throwable throwable;

	public final Object[] args;

	public LogbookEntry(MethodInfo methodInfo, String message, Object[] args, LogEntryData.LogLevel logLevel)
	{
		this(methodInfo, message, args, logLevel, null);
	}

	public LogbookEntry(MethodInfo methodInfo, String message, Object[] args, LogEntryData.LogLevel logLevel, Throwable throwable)
	{
		this.args = args;
		this.level = logLevel;
		this.message = message;
		this.throwable = throwable;

		// Without method information the context stays null. Otherwise it is assembled from
		// FqnClassName's packageName and className plus the method name.
		if (methodInfo == null) {
			this.contextInfo = null;
		} else {
			FqnClassName javaFqn = new FqnClassName(methodInfo.fqnClassName);
			this.contextInfo = new LogContextInfo(javaFqn.packageName, javaFqn.className, methodInfo.methodName);
		}
	}
}
