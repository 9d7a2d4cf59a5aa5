/*
 * Single accessor returning a MethodInfo; implementations decide where it comes from.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public interface LogbookMethodInfoSource {

  MethodInfo getMethodInfo();

}
