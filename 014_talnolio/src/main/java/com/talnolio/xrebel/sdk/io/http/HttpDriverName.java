/*
 * Maps a client class name to a short driver label; a name matching neither rule is returned
 * unchanged.
 */
package com.talnolio.xrebel.sdk.io.http;

public enum HttpDriverName {
  httpclient,
  urlConnection;

  public static String fromClassName(String driverName) {
    if (driverName.contains("HttpURLConnection")) {
      return HttpDriverName.urlConnection.toString();
    }
    if (driverName.startsWith("org.apache.http")) {
      return HttpDriverName.httpclient.toString();
    }
    return driverName;
  }
}
