/*
 * One line of captured console output, marked as sysout or syserr, with an optional context, the
 * statement text and an optional object graph of any type.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class LogEntryData {

    @Nullable
    public final LogContextInfo contextInfo;

    public final Kind kind;

    @Nullable
    public final String statement;

    @Nullable
    public final Object graph;

    public enum Kind {
        sysout, syserr
    }

    /**
     * kind is the one field not marked nullable, yet this leaves it null too.
     */
    protected LogEntryData() {
        contextInfo = null;
        kind = null;
        statement = null;
        graph = null;
    }

    public LogEntryData(LogContextInfo info, Kind kind, String statement, Object graph) {
        this.contextInfo = info;
        this.kind = kind;
        this.statement = statement;
        this.graph = graph;
    }

}
