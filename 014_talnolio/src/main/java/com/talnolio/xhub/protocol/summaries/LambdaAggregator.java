/*
 * Builds method aggregations, collapsing generated lambda and anonymous class names into one
 * "Outer$λ" form. All such classes of one outer class therefore share a name.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.MethodAggregation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LambdaAggregator {

  private static final Pattern ANONYMOUS_NAME_START = Pattern.compile("\\$[0-9]+");

  public static MethodAggregation makeMethodAggregation(String targetClass, String targetMethod, String interfaceClass) {
    // The interface class is kept only when the name was rewritten; plain class names always get a
    // null interface.
    String anonymousClassName = getAnonymousName(targetClass);
    if (anonymousClassName != null) {
      return new MethodAggregation(anonymousClassName, targetMethod, interfaceClass);
    }
    return new MethodAggregation(targetClass, targetMethod, null);
  }

  // Java 8 lambda classes look like: Foo$$Lambda$1/123456789
  // JVM anonymous classes look like: Foo$1
  private static String getAnonymousName(String className) {
    boolean lambda = false;

    int i = className.indexOf("$$Lambda");
    if (i > -1) {
      className = className.substring(0, i) + "$λ"; // $λ = \u03BB
      lambda = true;
    }

    // This match runs on the already cut name, so "Foo$$Lambda$1/123" stays "Foo$λ". For
    // "Foo$1$Bar", the first "$digits" match cuts it to "Foo$λ", while "Foo$Inner" has no match
    // and yields null.
    Matcher matcher = ANONYMOUS_NAME_START.matcher(className);
    if (matcher.find()) {
      className = className.substring(0, matcher.start()) + "$λ";
      lambda = true;
    }

    if (lambda) {
      return className;
    }
    return null;
  }

}
