/*
 * Static helpers for reading HTTP header values. Two parse a Content-Type style value and look at
 * its first element, and one finds Content-Encoding in an array of name/value pairs.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.http.HeaderElement;
import com.talnolio.xrebel.bundled.org.apache.http.NameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.message.BasicHeaderValueParser;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.util.ContentConverterUtils;

public class HttpHeaderUtils {

  /**
   * Returns null for a null header, an empty parse, a non-text first element or a missing charset
   * parameter. For "text/html; charset=UTF-8" the first element is "text/html" and the result is
   * "UTF-8", provided isTextType accepts "text/html".
   */
  public static String getCharset(String headerValue) {
    if (headerValue != null) {
      HeaderElement[] headerElements = BasicHeaderValueParser.parseElements(headerValue, null);

      if (headerElements.length > 0 && ContentConverterUtils.isTextType(headerElements[0].getName())) {
        NameValuePair contentType = headerElements[0].getParameterByName("charset");
        if (contentType != null) {
          return contentType.getValue();
        }
      }
    }
    return null;
  }

  public static boolean isTextContentType(String headerValue) {
    if (headerValue != null) {
      HeaderElement[] headerElements = BasicHeaderValueParser.parseElements(headerValue, null);
      return headerElements.length > 0 && ContentConverterUtils.isTextType(headerElements[0].getName());
    }
    return false;
  }

  /**
   * Header names are matched ignoring case and the first match wins; the array itself must not be
   * null.
   */
  public static String getContentEncoding(Pair[] headers) {
    for (Pair header : headers) {
      if ("Content-Encoding".equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }

    return null;
  }
}
