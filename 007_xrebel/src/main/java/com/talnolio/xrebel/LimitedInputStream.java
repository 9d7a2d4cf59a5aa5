/*
 * Wraps a stream, counts the bytes actually read and calls the subclass hook onRangeRead whenever
 * the running total exceeds the limit; it also records whether close was called.
 */
package com.talnolio.xrebel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class LimitedInputStream extends FilterInputStream implements Closeable {

    private final long limit;

    private long count;

    private boolean closed;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    protected abstract void onRangeRead(long min, long max) throws IOException;

    /**
     * Fires on every read past the limit, not just once: with limit 10, reads of 8 then 4 bytes
     * call onRangeRead(10, 12), and a further byte calls onRangeRead(10, 13).
     */
    private void checkLimit() throws IOException {
        if (count > limit) {
            onRangeRead(limit, count);
        }
    }

    @Override
    public int read() throws IOException {
        int c = super.read();

        // End of stream (-1) is not counted.
        if (c != -1) {
            count++;
            checkLimit();
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int c = super.read(b, off, len);

        if (c > 0) {
            count += c;
            checkLimit();
        }
        return c;
    }

    @Override
    public boolean isClosed() throws IOException {
        return closed;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        super.close();
    }

}
