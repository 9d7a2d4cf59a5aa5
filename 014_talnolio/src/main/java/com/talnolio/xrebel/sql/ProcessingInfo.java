/*
 * Holds the row count and the exception recorded for one SQL execution, read and written through
 * synchronized accessors so updates made by one thread are visible to others.
 */
package com.talnolio.xrebel.sql;

public class ProcessingInfo {
    public int numRows = 0;
    private Exception exception;

    public ProcessingInfo(int numRows) {
        this.numRows = numRows;
    }

    public ProcessingInfo() {
        this(0);
    }

    public synchronized void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public synchronized int getNumRows() {
        return numRows;
    }

    public synchronized void setException(Exception e) {
        this.exception = e;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
