/*
 * Builds the servlet-facing InputStream around a body-copying WrappingInputStream.
 */
package com.talnolio.xrebel.sdk.reqint;

import java.io.InputStream;

public interface ServletInputStreamFactory {

    InputStream create(WrappingInputStream wrappingInputStream);

}
