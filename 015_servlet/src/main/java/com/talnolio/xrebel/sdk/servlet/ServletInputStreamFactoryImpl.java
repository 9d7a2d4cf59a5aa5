package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.reqint.ServletInputStreamFactory;
import com.talnolio.xrebel.sdk.reqint.WrappingInputStream;

import java.io.InputStream;

/**
 * Adapts a plain WrappingInputStream into a ServletInputStream, so the wrapper can stand wherever
 * the servlet API expects a request body stream: the jakarta wrapper for a jakarta.servlet stream,
 * the javax wrapper otherwise. Each wrapper is built in its own nested factory, so only the servlet
 * API the application has is loaded.
 */
public class ServletInputStreamFactoryImpl implements ServletInputStreamFactory {
    @Override
    public InputStream create(WrappingInputStream underlying) {
        ServletInputStreamFactory factory;
        if (isJakarta(underlying.inputStream.getClass())) {
            factory = new Jakarta();
        } else {
            factory = new Javax();
        }
        return factory.create(underlying);
    }

    private static boolean isJakarta(Class<?> clazz) {
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            if (clazz.getName().equals("jakarta.servlet.ServletInputStream"))
                return true;
        }
        return false;
    }

    static class Javax implements ServletInputStreamFactory {
        @Override
        public InputStream create(WrappingInputStream underlying) {
            return new WrappingServletInputStream(underlying);
        }
    }

    static class Jakarta implements ServletInputStreamFactory {
        @Override
        public InputStream create(WrappingInputStream underlying) {
            return new WrappingServletInputStreamJakarta(underlying);
        }
    }
}
