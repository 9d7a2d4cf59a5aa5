package org.zeroturnaround.common.jvm;

import java.util.Map;

/** Tells the vendor from the version properties. */
public abstract class AbstractJavaVM extends JavaVM {

  /** An IBM (J9 / OpenJ9) JVM, by vendor or VM name. */
  @Override
  public boolean isIBM() {
    Map<String, String> props = getVersionProperties();
    // A missing property reads as "null" instead of failing. The match is case-sensitive.
    String vendor = String.valueOf(props.get("java.vendor"));
    String vmName = String.valueOf(props.get("java.vm.name"));
    return vendor.contains("IBM") || vmName.contains("J9");
  }
}
