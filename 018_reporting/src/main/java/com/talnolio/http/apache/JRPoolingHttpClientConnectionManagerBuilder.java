package com.talnolio.http.apache;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;

/**
 * Builder of the pooled connection manager used by the metrics client. Its caller creates it with
 * new, so it opens httpclient5's protected builder constructor; setters and build are inherited.
 */
public class JRPoolingHttpClientConnectionManagerBuilder extends PoolingHttpClientConnectionManagerBuilder {
}
