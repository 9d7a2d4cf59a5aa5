/*
 * Declares one method that reports a connection port as an int.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

public interface HttpClient3Connection {
    int __xr__getPort();
}
