package com.talnolio.xrebel;

import java.io.IOException;

/**
 * Something that can report whether it has been closed.
 *
 */
public interface Closeable {
    /**
     * Is the input stream closed
     * @return true if the input stream has been closed, else false
     * @throws IOException
     */
    boolean isClosed() throws IOException;
}
