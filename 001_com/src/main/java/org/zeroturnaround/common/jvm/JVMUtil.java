package org.zeroturnaround.common.jvm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Not instantiable. JVM_PROPERTIES is read-only and shared, in the order listed.
 */
public final class JVMUtil {

  /** The system properties that tell a JVM's version and vendor. */
  public static final List<String> JVM_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
      "java.version", "java.vendor", "java.vm.name", "java.vm.vendor", "java.specification.version"));

  private JVMUtil() {
  }
}
