/*
 * Parses Content-Type and Content-Encoding values with the bundled HttpCore header parser and
 * finds the Content-Encoding entry in a header Pair array.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.http.HeaderElement;
import com.talnolio.xrebel.bundled.org.apache.http.NameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.message.BasicHeaderValueParser;
import com.talnolio.xrebel.sdk.protocol.Pair;

public class HttpHeaderUtils {

  /**
   * Returns the charset parameter of the first parsed element only when
   * ContentTypes.isTextContentType accepts that element's name. A null value, no elements or no
   * charset parameter all give null.
   */
  public static String parseCharset(String contentType) {
    String charset = null;
    if (contentType != null) {
      HeaderElement[] values = BasicHeaderValueParser.parseElements(contentType, null);
      if (values.length > 0 && ContentTypes.isTextContentType(values[0].getName())) {
        NameValuePair param = values[0].getParameterByName("charset");
        if (param != null) {
          charset = param.getValue();
        }
      }
    }
    return charset;
  }

  /**
   * True only when the first parsed element's name passes ContentTypes.isTextContentType. A null
   * value gives false.
   */
  public static boolean hasEncodingToken(String contentEncoding) {
    if (contentEncoding != null) {
      HeaderElement[] values = BasicHeaderValueParser.parseElements(contentEncoding, null);
      return values.length > 0 && ContentTypes.isTextContentType(values[0].getName());
    }
    return false;
  }

  /**
   * Matches the name case-insensitively and returns the first match, ignoring later duplicates.
   * Null if none matches, and headers itself must not be null.
   */
  public static String findContentEncoding(Pair[] headers) {
    for (Pair header : headers) {
      if ("Content-Encoding".equalsIgnoreCase(header.name)) {
        return header.value;
      }
    }
    return null;
  }
}
