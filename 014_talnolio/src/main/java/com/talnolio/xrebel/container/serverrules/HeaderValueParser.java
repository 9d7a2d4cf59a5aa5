package com.talnolio.xrebel.container.serverrules;

/**
 * Accepts values written as "name: value" as well as plain values.
 */
class HeaderValueParser {

  // Returns the trimmed text after the first colon, or the whole trimmed value if there is none.
  static String valueAfterColon(String headerValue) {
    int colon = headerValue.indexOf(':');
    return colon < 0 ? headerValue.trim() : headerValue.substring(colon + 1).trim();
  }
}
