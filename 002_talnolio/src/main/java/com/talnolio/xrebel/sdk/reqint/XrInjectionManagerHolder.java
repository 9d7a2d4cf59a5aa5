/*
 * Exposes an InjectionManager through a single accessor for implementing classes.
 */
package com.talnolio.xrebel.sdk.reqint;

import com.talnolio.xrebel.sdk.http.InjectionManager;

public interface XrInjectionManagerHolder {
    public InjectionManager __xr__getInjectionManager();
}
