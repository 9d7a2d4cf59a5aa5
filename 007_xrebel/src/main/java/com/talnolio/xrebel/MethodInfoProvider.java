/*
 * Supplies the method info for the log call being recorded; Logbook uses it only when one is
 * injected.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public interface MethodInfoProvider {

	MethodInfo getMethodInfo();

}
