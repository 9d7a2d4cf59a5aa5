/*
 * Looks up the current request's data, typed to the requested subclass.
 */
package com.talnolio.xrebel.sdk;

public interface RequestInfoManager {
  public static final String REQUEST_KEY = "a65f4bf22bdd793dca6963ffe7fa0c62";
  public <E extends RequestData> E getCurrentRequest(Class<E> type);
}
