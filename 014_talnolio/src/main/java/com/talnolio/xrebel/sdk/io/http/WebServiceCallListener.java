/*
 * Callbacks around an HTTP call: one before it with a UUID, one after it with the captured request
 * and query.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.HttpIOQuery;

import java.util.UUID;

public interface WebServiceCallListener {
    void beforeCall(XrHttpRequest request, UUID uuid);

    void afterCall(XrIoHttpRequest request, HttpIOQuery query);
}
