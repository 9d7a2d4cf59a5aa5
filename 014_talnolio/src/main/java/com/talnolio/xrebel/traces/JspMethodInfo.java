/*
 * A MethodInfo copied field by field from another, with a JSP location attached that can be turned
 * into JSP stack info.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.JspLocation;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public class JspMethodInfo extends MethodInfo {

  /**
   * Transient, so Java serialization skips it; getJspStackInfo returns null whenever it is null.
   */
  public transient final JspLocation jspStackHolder;

  public JspMethodInfo(MethodInfo methodInfo, JspLocation jspStackHolder) {
    super(methodInfo.methodId, methodInfo.packageName, methodInfo.className, methodInfo.methodName, methodInfo.sourceFile);
    this.jspStackHolder = jspStackHolder;
  }

  public JspStackInfo getJspStackInfo() {
    return (jspStackHolder != null) ? jspStackHolder.toStackInfo() : null;
  }
}
