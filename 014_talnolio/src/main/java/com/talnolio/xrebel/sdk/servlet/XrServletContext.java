/*
 * Declares servlet-context access: context path and name, named attributes, and resources looked
 * up by path.
 */
package com.talnolio.xrebel.sdk.servlet;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public interface XrServletContext {

    String getContextPath();

    String getServletContextName();

    Object getAttribute(String name);

    void setAttribute(String name, Object newValue);

    /**
     * Callers must handle MalformedURLException, a checked exception here.
     */
    URL getResource(String path) throws MalformedURLException;

    Set<String> getResourcePaths(String path);

    InputStream getResourceAsStream(String path);
}
