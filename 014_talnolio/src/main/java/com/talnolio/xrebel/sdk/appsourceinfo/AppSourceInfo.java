package com.talnolio.xrebel.sdk.appsourceinfo;

/**
 * Marker for the source that identifies an application deployment,
 * e.g. a servlet context for web applications or an entry point class.
 */
public interface AppSourceInfo {
}
