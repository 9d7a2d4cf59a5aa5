/*
 * Exposes a lookup of a resource by name that returns its URL.
 */
package com.talnolio.xrebel.sdk.clint;

import java.net.URL;

public interface XrClassLoader {

	URL __xr__findResourceLocally(String name);

}
