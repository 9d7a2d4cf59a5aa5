/*
 * Trims and splits URL strings on the "/" separator with StringUtils helpers.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

public final class UrlUtils {
    public static String getParent(String url) {
        return StringUtils.substringBeforeLast(trimTrailingSlash(url), "/");
    }

    public static String getLastSegment(String url) {
        return StringUtils.substringAfterLast(trimTrailingSlash(url), "/");
    }

    public static String trimTrailingSlash(String url) {
        return StringUtils.stripEnd(url, "/");
    }

    public static String joinPaths(String url, String path) {
        return StringUtils.stripEnd(url, "/") + "/" + StringUtils.strip(path, "/");
    }
}
