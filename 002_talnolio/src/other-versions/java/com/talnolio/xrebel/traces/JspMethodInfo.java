/*
 * Copies the four name fields of an existing MethodInfo and adds an optional JspSource. The
 * transient field is left out of Java serialization, and getJspStackInfo returns null when there
 * is no source.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.JspSource;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public class JspMethodInfo extends MethodInfo {

    public final transient JspSource jspSource;

    public JspMethodInfo(MethodInfo methodInfo, JspSource jspSource) {
        super(methodInfo.sourceFile, methodInfo.packageName, methodInfo.className, methodInfo.methodName);
        this.jspSource = jspSource;
    }

    public JspStackInfo getJspStackInfo() {
        return jspSource != null ? jspSource.getStackInfo() : null;
    }

}
