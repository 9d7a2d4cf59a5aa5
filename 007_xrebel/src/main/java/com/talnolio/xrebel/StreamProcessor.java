/*
 * Contract for moving data between an implementation and byte streams. writeTo, readFrom, copyFrom
 * and close declare IOException, while flush does not.
 */
package com.talnolio.xrebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamProcessor {

    public void writeTo(OutputStream out) throws IOException;

    public void readFrom(InputStream in) throws IOException;

    public void copyFrom(InputStream in) throws IOException;

    public void close() throws IOException;

    public void flush();

}
