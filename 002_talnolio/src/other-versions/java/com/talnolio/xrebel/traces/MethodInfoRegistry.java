/*
 * Process-wide map from numeric ids to MethodInfo, shared through a single static instance. The
 * ConcurrentHashMap lets threads register and look up ids at the same time, and a later put for an
 * id replaces the earlier entry.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.ClassNameUtil;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInfoRegistry {

  private final Map<Long, MethodInfo> infos = new ConcurrentHashMap<Long, MethodInfo>();
  private static final MethodInfoRegistry instance = new MethodInfoRegistry();

  public static MethodInfoRegistry getInstance() {
    return instance;
  }

  public MethodInfo register(long id, String sourceFile, String packageName, String className, String methodName) {
    MethodInfo info = new MethodInfo(sourceFile, packageName, className, methodName);
    infos.put(id, info);
    return info;
  }

  public void put(long id, MethodInfo info) {
    infos.put(id, info);
  }

  public MethodInfo get(long id) {
    return infos.get(id);
  }

  /**
   * Splits a qualified method name at its last dot: for a.b.Outer.Inner.run the method is run and
   * the rest goes to ClassNameUtil to be split into package and class. Any dots left in the class
   * part become '$'. A name with no dot becomes a method with an empty package and class.
   */
  public static MethodInfo fromRootMethodInfo(RootMethodInfo rmi) {
    String fullName = rmi.methodName;
    int lastDot = fullName.lastIndexOf('.');
    if (lastDot < 0) {
      return new MethodInfo(rmi.sourceFile, "", "", fullName);
    }

    String methodName = fullName.substring(lastDot + 1);
    String fullClassName = fullName.substring(0, lastDot);
    String packageName = ClassNameUtil.getPackageName(fullClassName);
    String className = ClassNameUtil.getClassName(fullClassName).replace('.', '$');

    return new MethodInfo(rmi.sourceFile, packageName, className, methodName);
  }

}
