/*
 * Captures a bounded copy of the current HTTP request's body while servlet code reads it, through
 * either the input stream or the reader, and stores the copy in its HttpRequestData. Stream
 * wrapping needs a ServletInputStreamFactory registered for the class loader of the servlet stream
 * classes. Without one, without request data, or for an unsupported content type, the original
 * stream is returned. Header calls are passed on to an optional nested interceptor.
 */
package com.talnolio.xrebel.sdk.reqint;

import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.ContentTypes2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HttpServletRequestBodyInterceptor implements HttpServletRequestInterceptor {

    /**
     * Shared by all instances, keyed by the class loader of the container's stream classes, and
     * synchronized for concurrent registration and lookup.
     */
    private static Map<ClassLoader, ServletInputStreamFactory> wrappedServletInputStreamImplementations = Collections
            .synchronizedMap(new HashMap<ClassLoader, ServletInputStreamFactory>());

    private final HttpServletRequestInterceptor subInterceptor;
    private final RequestInfoManager requestInfo;
    private CharBuffer copyBuffer;

    private final int maxSize;

    public HttpServletRequestBodyInterceptor(RequestInfoManager requestInfo, int maxSize) {
        this(requestInfo, null, maxSize);
    }

    public HttpServletRequestBodyInterceptor(RequestInfoManager requestInfo, HttpServletRequestInterceptor subInterceptor, int maxSize) {
        this.subInterceptor = subInterceptor;
        this.requestInfo = requestInfo;
        this.maxSize = maxSize;
    }

    @Override
    public String getHeader(String headerName, String headerValue) {
        if (subInterceptor != null) {
            return subInterceptor.getHeader(headerName, headerValue);
        } else {
            return headerName;
        }
    }
    
    @Override
    public Enumeration<String> getHeaders(Enumeration<String> headerValues, String headerName) {
        if (subInterceptor != null) {
            return subInterceptor.getHeaders(headerValues, headerName);
        } else {
            return headerValues;
        }
    }


    @Override
    public InputStream getInputStream(InputStream originalInputStream) {
        ServletInputStreamFactory inputStreamFactory = getInputStreamFactory(originalInputStream);
        if (inputStreamFactory == null) {
            return originalInputStream;
        }
        HttpRequestData xrHttpRequestData = requestInfo.getCurrentRequest(HttpRequestData.class);
        if (xrHttpRequestData == null) {
            return originalInputStream;
        }

        try {
            if (!ContentTypes2.isSupported(xrHttpRequestData.requestContentType)) {
                return originalInputStream;
            }
            // Only the initial capacity, since the byte stream grows as needed; the real cap is
            // maxSize in WrappingInputStream. Content length 200 with maxSize 1024 gives 200, and
            // a length of -1 or 0 falls back to 1024.
            int maxRequestBuffer = Math.min(xrHttpRequestData.requestContentLength, maxSize);
            if (maxRequestBuffer < 1) {
                maxRequestBuffer = maxSize;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream(maxRequestBuffer);
            // Attached to the request data before the stream is created, so the copy fills as the
            // returned stream is read.
            xrHttpRequestData.inputBody = bos;
            return inputStreamFactory.create(new WrappingInputStream(originalInputStream, bos, maxSize));
        } catch (Exception ex) {
            LoggerFactory.getInstance().info("Failed to wrap inpust stream", ex);
        }

        return originalInputStream;
    }

    @Override
    public BufferedReader getReader(BufferedReader originalReader) {
        HttpRequestData xrHttpRequestData = requestInfo.getCurrentRequest(HttpRequestData.class);
        if (xrHttpRequestData == null) {
            return originalReader;
        }

        // The buffer is created and attached to the request data only on the first call on this
        // instance; later calls wrap with the same buffer.
        if (copyBuffer == null) {
            this.copyBuffer = CharBuffer.allocate(maxSize);
            xrHttpRequestData.inputBodyBuffer = copyBuffer;
        }

        return new WrappingReader(copyBuffer, originalReader);
    }

    public static void addServletInputStreamWrapper(ClassLoader loader, ServletInputStreamFactory factory) {
        wrappedServletInputStreamImplementations.put(loader, factory);
    }

    private ServletInputStreamFactory getInputStreamFactory(InputStream originalInputStream) {
        // Tries the stream's own class loader first, then walks up the superclasses to
        // javax.servlet.ServletInputStream and uses that class's loader. Returns null when neither
        // has a registered factory.
        ServletInputStreamFactory factory = wrappedServletInputStreamImplementations.get(originalInputStream.getClass().getClassLoader());
        if (factory == null) {
            Class<?> cls = originalInputStream.getClass().getSuperclass();
            while (cls != null) {
                if (cls.getName().equals("javax.servlet.ServletInputStream")) {
                    return wrappedServletInputStreamImplementations.get(cls.getClassLoader());
                }
                cls = cls.getSuperclass();
            }

        }
        return factory;
    }
}
