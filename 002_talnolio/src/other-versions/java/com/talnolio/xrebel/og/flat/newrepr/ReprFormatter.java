/*
 * Turns flat representations into short display text. format dispatches on the repr kind: strings
 * are quoted, and indirect object reprs are resolved against the graph and formatted again. Other
 * objects become a class label, '@' and the hex address, and value reprs go through formatValue.
 * formatSimple and formatQualified build the same label and differ only in whether package
 * prefixes are stripped.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.og.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.FlatReprs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReprFormatter {

  /**
   * Matches JVM object-array class names: "[Ljava.lang.String;" yields the group
   * "java.lang.String".
   */
  private static final Pattern arrayPattern = Pattern.compile("\\[L(.*);");
  private final FlatGraph graph;

  public ReprFormatter(FlatGraph graph) {
    this.graph = graph;
  }

  public String format(FlatRepr value, int index) {
    if (value instanceof FlatObjectRepr) {
      FlatObjectRepr repr = (FlatObjectRepr) value;
      if (repr.isString()) {
        return "\"" + repr.stringValue() + "\"";
      } else if (repr.isIndirect()) {
        return format(FlatReprs.resolve(repr, graph, index), index);
      } else {
        return formatSimple((FlatObjectRepr) value);
      }
    } else if (value instanceof FlatValueRepr) {
      return formatValue(((FlatValueRepr) value).value);
    } else {
      return value.toString();
    }

  }

  public String formatSimple(FlatObjectRepr repr) {
    String klass;
    if (repr.isPrimitiveArray()) {
      int len = repr.primitiveLength();
      klass = repr.classInfo().primitiveClass.getName() + "[" + len + "]";
    } else if (repr.type() == FlatObjectRepr.Type.ObjectArray) {
      int length = repr.objectLength();
      String name = repr.className();
      // For "[Ljava.lang.String;" with length 3 this gives "String[3]". A name the pattern does
      // not match is shortened as it stands.
      String arrayElementName = arrayElementName(name);
      if (arrayElementName != null) {
        klass = simpleName(arrayElementName) + "[" + length + "]";
      } else {
        klass = simpleName(name) + "[" + length + "]";
      }
    } else {
      klass = simpleName(repr.className());
    }

    return klass + "@" + Integer.toHexString(repr.address());
  }

  public String formatQualified(FlatObjectRepr repr) {
    String klass;
    if (repr.isPrimitiveArray()) {
      int len = repr.primitiveLength();
      klass = repr.classInfo().primitiveClass.getName() + "[" + len + "]";
    } else if (repr.type() == FlatObjectRepr.Type.ObjectArray) {
      int length = repr.objectLength();
      String name = repr.className();
      String arrayElementName = arrayElementName(name);
      if (arrayElementName != null) {
        klass = arrayElementName + "[" + length + "]";
      } else {
        klass = name + "[" + length + "]";
      }
    } else {
      klass = repr.className();
    }

    return klass + "@" + Integer.toHexString(repr.address());
  }

  /**
   * Keeps the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name is
   * returned; null passes through.
   */
  private String simpleName(String name) {
    return name != null ? name.substring(name.lastIndexOf('.') + 1) : null;
  }

  private String arrayElementName(String name) {
    if (name != null) {
      Matcher matcher = arrayPattern.matcher(name);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return null;
  }

  /**
   * Characters are wrapped in single quotes, e.g. 'x', and null prints as null.
   */
  public String formatValue(Object value) {
    if (value == null) {
      return "null";
    } else if (value instanceof Character) {
      return "'" + value + "'";
    } else {
      return value.toString();
    }
  }

}
