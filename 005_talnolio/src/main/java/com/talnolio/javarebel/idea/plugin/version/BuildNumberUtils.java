/*
 * Abstracts reading the running IDE's build; implementers format getBuildNumber, while
 * getProductCode defaults to ApplicationInfo's product code.
 */
package com.talnolio.javarebel.idea.plugin.version;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;

public interface BuildNumberUtils {

    String getBuildNumber();

    default String getProductCode() {
        BuildNumber build = ApplicationInfo.getInstance().getBuild();
        return build.getProductCode();
    }
}
