/*
 * Turns flat-graph value reprs into short display strings. describeValue dispatches on the repr
 * kind and hands object reprs to describeRepr, which renders the type, an optional array length
 * and a hex hash; describeReprQualified does the same but keeps package names. The graph given at
 * construction is needed only to resolve map-entry values.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.objgraph.flat.FlatLookup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReprFormatter {
  private static final Pattern arrayClassPattern = Pattern.compile("\\[L(.*);");
  private final FlatGraph flatSnapshot;

  public ReprFormatter(FlatGraph flatSnapshot) {
    this.flatSnapshot = flatSnapshot;
  }

  /**
   * Map entries are rendered as their value: the value repr is looked up in the graph and
   * described again with the same id.
   */
  public String describeValue(FlatRepr r, int id) {
    if (r instanceof FlatObjectRepr) {
      FlatObjectRepr repr = (FlatObjectRepr) r;
      if (repr.isString()) {
        return '"' + repr.getString() + '"';
      } else if (repr.isMapEntry()) {
        return describeValue(FlatLookup.getValueRepr(repr, flatSnapshot, id), id);
      } else {
        return describeRepr(repr);
      }
    } else if (r instanceof ReprReference) {
      return toDisplayString(((ReprReference) r).value);
    } else {
      return r.toString();
    }
  }

  public String describeRepr(FlatObjectRepr repr) {
    String typeAndLen;
    if (repr.isPrimitiveArray()) {
      int len = repr.getArrayLength();
      typeAndLen = repr.getValueType().primitiveClass.getName() + '[' + len + ']';
    } else if (repr.getType() == FlatObjectRepr.Type.ObjectArray) {
      int len = repr.getData();
      String className = repr.getClassName();
      String elementType = arrayElementType(className);
      if (elementType != null) {
        typeAndLen = stripPackage(elementType) + '[' + len + ']';
      } else {
        typeAndLen = stripPackage(className) + '[' + len + ']';
      }
    } else {
      typeAndLen = stripPackage(repr.getClassName());
    }
    return typeAndLen + '@' + Integer.toHexString(repr.getHash());
  }

  public String describeReprQualified(FlatObjectRepr repr) {
    String typeAndLen;
    if (repr.isPrimitiveArray()) {
      int len = repr.getArrayLength();
      typeAndLen = repr.getValueType().primitiveClass.getName() + '[' + len + ']';
    } else if (repr.getType() == FlatObjectRepr.Type.ObjectArray) {
      int len = repr.getData();
      String className = repr.getClassName();
      String elementType = arrayElementType(className);
      if (elementType != null) {
        typeAndLen = elementType + '[' + len + ']';
      } else {
        typeAndLen = className + '[' + len + ']';
      }
    } else {
      typeAndLen = repr.getClassName();
    }
    return typeAndLen + '@' + Integer.toHexString(repr.getHash());
  }

  private String stripPackage(String className) {
    // With no dot, lastIndexOf yields -1, so the whole name is kept; null passes through as null.
    return className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
  }

  private String arrayElementType(String typeName) {
    if (typeName != null) {
      // matches() requires the whole name to fit the pattern; anything else yields null, and
      // callers then fall back to the raw class name.
      Matcher matcher = arrayClassPattern.matcher(typeName);
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return null;
  }

  public String toDisplayString(Object o) {
    if (o == null) {
      return "null";
    }
    if (o instanceof Character) {
      return "'" + o + "'";
    }
    return o.toString();
  }
}
