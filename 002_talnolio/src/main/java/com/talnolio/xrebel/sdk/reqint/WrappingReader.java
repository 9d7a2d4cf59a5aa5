/*
 * Reads through a wrapped BufferedReader and copies the characters it returns into a shared
 * CharBuffer, stopping one slot short of its capacity. Callers see the data unchanged while a
 * bounded copy builds up. The overridden methods read from the wrapped reader directly rather than
 * from the superclass's buffer. Skip, mark, reset and close only delegate, so skipped characters
 * are not copied and characters re-read after reset are copied again.
 */
package com.talnolio.xrebel.sdk.reqint;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.CharBuffer;

public class WrappingReader extends BufferedReader {

    private final CharBuffer buffer;
    private final BufferedReader wrapped;

    public WrappingReader(CharBuffer buffer, BufferedReader wrapped) {
        super(wrapped);
        this.buffer = buffer;
        this.wrapped = wrapped;
    }

    @Override
    public int read() throws IOException {
        int result = wrapped.read();
        if (result > 0 && buffer.position() < buffer.capacity() - 1) {
            buffer.append((char) result);
        }
        return result;
    }

    @SuppressWarnings("all")
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int result = wrapped.read(cbuf, off, len);
        if (result > 0) {
            // Copies at most the free space minus one slot, and Math.max keeps the count from
            // going negative once the buffer is full. With capacity 100, position 95 and 10
            // characters read, 4 are copied.
            buffer.put(cbuf, off, Math.max(0, Math.min(buffer.capacity() - buffer.position() - 1, result)));
        }
        return result;
    }

    @SuppressWarnings("all")
    @Override
    public String readLine() throws IOException {
        String result = wrapped.readLine();
        if (result != null && buffer.position() < buffer.capacity() - 1) {
            try {
                // The line is stored without its line terminator, so line breaks read this way are
                // missing from the copy.
                buffer.append(result);
            } catch (BufferOverflowException ex) {
                // line does not fit into the copy buffer, it is not copied
            }
        }
        return result;
    }

    @SuppressWarnings("all")
    @Override
    public long skip(long n) throws IOException {
        return wrapped.skip(n);
    }

    @SuppressWarnings("all")
    @Override
    public boolean ready() throws IOException {
        return wrapped.ready();
    }

    @SuppressWarnings("all")
    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    @SuppressWarnings("all")
    @Override
    public void mark(int readAheadLimit) throws IOException {
        wrapped.mark(readAheadLimit);
    }

    @SuppressWarnings("all")
    @Override
    public void reset() throws IOException {
        wrapped.reset();
    }

    @SuppressWarnings("all")
    @Override
    public void close() throws IOException {
        wrapped.close();
    }

}
