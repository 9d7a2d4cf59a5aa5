package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClassNameUtils {
  
  /**
   * Converts fully qualified class names to internal representation.
   * @param classNames signature-alike class names, for e.g. java.lang.Object
   * @return class names in an internal representation, for e.g. java/lang/Object
   */
  public static List<String> convertToInternalClassNames(Collection<String> classNames) {
    // Keeps input order and size; null entries stay null.
    List<String> internalClassNames = new ArrayList<String>(classNames.size());
    
    for (String className : classNames) {
      internalClassNames.add(convertToInternalClassname(className));
    }
    
    return internalClassNames;
  }
  
  /**
   * Converts single fully qualified class name to internal representation.
   * @param className signature-alike class name, for e.g. java.lang.Object
   * @return class name in an internal representation, for e.g. java/lang/Object
   */
  public static String convertToInternalClassname(String className) {
    return className == null ? null : className.replace('.', '/');
  }
  
  /**
   * Converts fully qualified class names in an internal format (slash separated), to a dot separated format.
   */
  public static String convertSlashesToDots(String className) {
    // Expects a non-null name.
    return className.replace('/', '.');
  }
  
  /**
   * Converts fully qualified class name to its main package.
   * 
   * For e.g. org.example.app.debugging converts to org.example.
   * 
   * If there are fewer that two packages in the name, returns at most as many packages as exists in the fully qualified class name.
   * @param qualifiedClassName fully qualified class name
   * @return fully qualified class name up to two depth
   */
  public static String getMainPackageName(String qualifiedClassName) {
    if (qualifiedClassName == null) return null;
    // The split stops at 3 pieces, so the tail stays whole: "org.example.app.debugging" gives
    // ["org","example","app.debugging"], joined as "org.example". "Foo" gives "Foo".
    String[] output = StringUtils.split(qualifiedClassName, ".", 3);
    return StringUtils.join(output, ".", 0, Math.min(output.length, 2));
  }
  
}
