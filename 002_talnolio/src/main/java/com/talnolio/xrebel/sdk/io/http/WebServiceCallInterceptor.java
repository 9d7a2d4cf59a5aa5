/*
 * Optional hook around outgoing HTTP calls; afterCall returning true tells the caller the query
 * needs no further recording.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.HttpIOQuery;

import java.util.UUID;

public interface WebServiceCallInterceptor {

  public void beforeCall(XrHttpRequest request, UUID eventId);

  public boolean afterCall(HttpIOQuery query, String eventId);

}
