/*
 * Holds an HTTP mapping, a method set plus a path, and converts it to the protocol HttpMapping.
 * Any jsessionid suffix is cut from the path at construction.
 */
package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.mappings.HttpMapping;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.http.ProtocolMappable;

import java.util.Locale;
import java.util.Set;

public class HttpMappingInfo implements ProtocolMappable {

  public final Set<String> methods;
  public final String pathMapping;

  public HttpMappingInfo(@Nonnull Set<String> methods, @Nonnull String pathMapping) {
    this.methods = methods;
    this.pathMapping = stripJsessionId(pathMapping);
  }

  private static String stripJsessionId(String pathMapping) {
    // The search ignores case, so "/a;JSESSIONID=x/b" becomes "/a". Everything from the marker on
    // is removed, including any later path segments.
    int jsessionIndex = pathMapping.toLowerCase(Locale.ENGLISH).indexOf(";jsessionid=");
    if (jsessionIndex > -1) {
      return pathMapping.substring(0, jsessionIndex);
    } else {
      return pathMapping;
    }
  }

  @Override
  @Nonnull
  public EventMapping toProtocolObject() {
    return new HttpMapping(methods, pathMapping);
  }

}
