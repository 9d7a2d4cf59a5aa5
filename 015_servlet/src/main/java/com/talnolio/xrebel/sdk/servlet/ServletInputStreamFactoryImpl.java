package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.reqint.sdk.ServletInputStreamFactory;
import com.talnolio.xrebel.reqint.sdk.WrappingInputStream;

import java.io.InputStream;

/**
 * Adapts a plain WrappingInputStream into a ServletInputStream, so the wrapper can stand wherever
 * the servlet API expects a request body stream.
 */
public class ServletInputStreamFactoryImpl implements ServletInputStreamFactory {
    @Override
    public InputStream create(WrappingInputStream underlying) {
        return new WrappingServletInputStream(underlying);
    }
}
