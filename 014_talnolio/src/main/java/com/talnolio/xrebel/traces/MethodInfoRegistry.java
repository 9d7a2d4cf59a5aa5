/*
 * A single process-wide registry of MethodInfo objects keyed by method id. It is backed by a
 * concurrent map so threads can register and look up entries at the same time. A later put for the
 * same id replaces the earlier entry.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.ClassUtils;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInfoRegistry {

  private final Map<Long, MethodInfo> methodInfoById = new ConcurrentHashMap<Long, MethodInfo>();
  private static final MethodInfoRegistry instance = new MethodInfoRegistry();

  public static MethodInfoRegistry getInstance() {
    return instance;
  }

  public MethodInfo createMethodInfo(long methodId, String packageName, String className, String methodName, String sourceFile) {
    MethodInfo methodInfo = new MethodInfo(methodId, packageName, className, methodName, sourceFile);
    methodInfoById.put(methodId, methodInfo);
    return methodInfo;
  }

  public void registerMethodInfo(long methodId, MethodInfo methodInfo) {
    methodInfoById.put(methodId, methodInfo);
  }

  public MethodInfo findMethodInfo(long methodId) {
    return methodInfoById.get(methodId);
  }

  /**
   * Creates a MethodInfo instance from a given RootMethodInfo.
   */
  public static MethodInfo fromRootMethodInfo(RootMethodInfo rmi) {
    String qualifiedName = rmi.methodName;
    // The split is at the last dot, so "com.example.Outer$Inner.run" yields method "run" and class
    // "com.example.Outer$Inner", whose package is "com.example".
    int dotPos = qualifiedName.lastIndexOf('.');
    if (dotPos < 0) {
      // no declaring class in the name
      return new MethodInfo(-1, "", "", qualifiedName, rmi.sourceFile);
    } else {
      String methodName = qualifiedName.substring(dotPos + 1);
      String className = qualifiedName.substring(0, dotPos);
      String packageName = ClassUtils.getPackageName(className);
      // getShortClassName turns the nested-class "$" into ".", giving "Outer.Inner", so this
      // replace restores "Outer$Inner".
      String shortClassName = ClassUtils.getShortClassName(className).replace('.', '$');

      // Infos built here carry id -1 and are not put into the registry.
      return new MethodInfo(-1, packageName, shortClassName, methodName, rmi.sourceFile);
    }
  }
}
