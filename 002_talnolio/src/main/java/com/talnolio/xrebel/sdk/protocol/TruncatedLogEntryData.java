/*
 * Marks skipped log output as a log entry at STDOUT level with a fixed marker string, and keeps
 * the number of skipped entries in skipped.
 */
package com.talnolio.xrebel.sdk.protocol;

public class TruncatedLogEntryData extends LogEntryData {
    private static final String TRUNCATED = "__xrTruncated";
    public final long skipped;
    
    private TruncatedLogEntryData() {
        this.skipped = 0;
    }
    
    public TruncatedLogEntryData(long skipped) {
        super(null, LogLevel.STDOUT, TRUNCATED, null, null, null);
        this.skipped = skipped;
    }
}
