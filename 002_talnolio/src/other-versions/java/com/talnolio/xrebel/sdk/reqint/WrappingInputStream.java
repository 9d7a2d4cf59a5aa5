/*
 * Passes every read through to the wrapped stream unchanged while copying the bytes read into a
 * ByteArrayOutputStream until it holds maxSize bytes. Skip, mark, reset and close only delegate,
 * so skipped bytes are not copied and bytes re-read after reset are copied again.
 */
package com.talnolio.xrebel.sdk.reqint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WrappingInputStream extends InputStream {

    public final InputStream inputStream;
    private final ByteArrayOutputStream copy;
    private final int maxSize;

    public WrappingInputStream(InputStream inputStream, ByteArrayOutputStream copy, int maxSize) {
        this.inputStream = inputStream;
        this.copy = copy;
        this.maxSize = maxSize;
    }

    @Override
    public int read() throws IOException {
        int result = this.inputStream.read();
        // Copies one byte while under the limit; the -1 returned at end of stream is not written.
        if (copy.size() < maxSize && result > 0) {
            this.copy.write(result);
        }
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int result = this.inputStream.read(b);
        // End of stream returns -1, which makes the count negative and skips the write. With
        // maxSize 100, 90 bytes already copied and 25 read, only 10 are copied.
        int writeCount = Math.min(maxSize - copy.size(), result);
        if (writeCount > 0) {
            this.copy.write(b, 0, writeCount);
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = this.inputStream.read(b, off, len);
        int writeCount = Math.min(maxSize - copy.size(), result);
        if (writeCount > 0) {
            this.copy.write(b, off, writeCount);
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        return this.inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return this.inputStream.available();
    }

    @Override
    public void close() throws IOException {
        this.inputStream.close();
    }

    @Override
    public void mark(int readlimit) {
        this.inputStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        this.inputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return this.inputStream.markSupported();
    }

}
