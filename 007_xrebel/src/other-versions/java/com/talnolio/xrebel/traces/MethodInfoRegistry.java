/*
 * Process-wide map from numeric method ids to method info, plus a helper that builds method info
 * from a root method's dotted name.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.ClassNames;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInfoRegistry {
  private final Map<Long, MethodInfo> registry = new ConcurrentHashMap<Long, MethodInfo>();
  private static final MethodInfoRegistry instance = new MethodInfoRegistry();

  public static MethodInfoRegistry getInstance() {
    return instance;
  }

  /**
   * An existing entry for the same id is replaced.
   */
  public MethodInfo register(long methodId, String sourceFile, String packageName, String klass, String methodName) {
    MethodInfo info = new MethodInfo(sourceFile, packageName, klass, methodName);
    registry.put(methodId, info);
    return info;
  }

  public void put(long methodId, MethodInfo info) {
    registry.put(methodId, info);
  }

  public MethodInfo get(long methodId) {
    return registry.get(methodId);
  }

  public static MethodInfo fromRootMethod(RootMethodInfo rootMethodInfo) {
    String mn = rootMethodInfo.methodName;
    // The last dot separates class from method; a name without a dot, such as run, gives empty
    // package and class.
    int dotIx = mn.lastIndexOf('.');
    if (dotIx < 0) {
      return new MethodInfo(rootMethodInfo.sourceFile, "", "", mn);
    }

    String methodName = mn.substring(dotIx + 1);
    String className = mn.substring(0, dotIx);

    // For a.b.C.run, the method is run and the class part a.b.C goes to ClassNames; any dots left
    // in the class name become '$'.
    return new MethodInfo(rootMethodInfo.sourceFile,
                          ClassNames.getPackageName(className),
                          ClassNames.getClassName(className)
                                    .replace('.', '$'),
                          methodName);
  }
}
