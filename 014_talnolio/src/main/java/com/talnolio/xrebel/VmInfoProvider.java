package com.talnolio.xrebel;

import com.talnolio.xrebel.util.VmInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The JVM facts the UI's "init" answer carries under "vmInfo" (those VmInfo holds).
 */
public class VmInfoProvider {

  public Map<String, Object> getInfo() {
    // A new map on each call, so callers may change it. The values are read from VmInfo at call
    // time.
    Map<String, Object> info = new HashMap<String, Object>();
    info.put("vmVersion", VmInfo.vmVersion);
    info.put("vendorIBM", VmInfo.isVendorIBM);
    info.put("jrockit", VmInfo.jrockitVm);
    info.put("securityManager", VmInfo.isSecurityManagerEnabled);
    return info;
  }
}
