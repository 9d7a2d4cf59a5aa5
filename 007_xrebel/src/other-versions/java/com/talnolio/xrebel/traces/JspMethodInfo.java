/*
 * Method info that also carries the JSP location it came from, converting that location to JSP
 * stack info on request.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.JspLocation;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public class JspMethodInfo extends MethodInfo {
  /**
   * Transient, so Java serialization leaves the location out.
   */
  public final transient JspLocation jspContext;

  public JspMethodInfo(MethodInfo mi, JspLocation jspContext) {
    super(mi.sourceFile, mi.packageName, mi.className, mi.methodName);
    this.jspContext = jspContext;
  }

  public JspStackInfo getJspStackInfo() {
    return jspContext != null ? jspContext.toStackInfo() : null;
  }
}
