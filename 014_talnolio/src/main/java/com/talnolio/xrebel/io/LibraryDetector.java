/*
 * Guesses which data-access library issued an IO query by walking its stack frames in iteration
 * order. It returns the display name for the first frame whose package starts with a known prefix,
 * or null when no frame matches.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LibraryDetector {
  
  /**
   * No prefix here is a prefix of another, so HashMap iteration order cannot change which name a
   * frame yields.
   */
  private static final Map<String, String> libraryByPackage = new HashMap<String, String>();
  
  static {
    libraryByPackage.put("org.hibernate", "Hibernate");
    libraryByPackage.put("org.eclipse.persistence", "EclipseLink");    
    libraryByPackage.put("org.apache.openjpa", "OpenJPA");
    libraryByPackage.put("org.springframework.jdbc", "Spring JDBC");
    libraryByPackage.put("org.springframework.data", "Spring Data");
    libraryByPackage.put("com.couchbase.client.spring.cache", "Spring Cache");
    // MyBatis
    libraryByPackage.put("org.apache.ibatis","MyBatis");    
  }
  
  public static String detect(IOQuery query) {
    Iterator<MethodInfo> methods = query.stack.getMethodInfos();
    while (methods.hasNext()) {
      MethodInfo method = methods.next();
      if (method.packageName == null) {
        continue;
      }
      for (Map.Entry<String, String> lib : libraryByPackage.entrySet()) {
        // This is a plain string prefix test, so the package org.hibernate.internal gives
        // Hibernate.
        if (method.packageName.startsWith(lib.getKey())) {
          return lib.getValue();
        }
      }
    }
    return null;
  }
  
}
