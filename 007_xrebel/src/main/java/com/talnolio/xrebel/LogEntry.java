/*
 * Holds one log call: its text or dumped object, its level, and the class and method it came from.
 * The constructor's value argument becomes name and objValue becomes value; Logbook fills at most
 * one of them.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.LogContextInfo;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public class LogEntry {

    public final LogContextInfo context;
    public final Object value;
    public final String name;
    public final LogEntryData.LogLevel kind;

    public LogEntry(MethodInfo methodInfo, String value, Object objValue, LogEntryData.LogLevel kind) {
        this.value = objValue;
        this.kind = kind;
        this.name = value;
        // Without method info the entry has no source context; otherwise the fully qualified class
        // name is split into package and simple name.
        if (methodInfo == null) {
            this.context = null;
        } else {
            ClassNameParts classNameParts = new ClassNameParts(methodInfo.fqnClassName);

            this.context = new LogContextInfo(
                classNameParts.packageName,
                classNameParts.simpleName,
                methodInfo.methodName
            );
        }
    }

}
