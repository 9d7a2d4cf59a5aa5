/*
 * Trims known network error messages for display and finds the message of the deepest cause in an
 * exception chain.
 */
package com.talnolio.xrebel.sdk.util;

public class ErrorFormatter {
    public static String shortenErrorMessage(String rootCauseMsg) {
        if (rootCauseMsg == null) return rootCauseMsg;
        if (rootCauseMsg.endsWith("Connection refused")) {
            // drop the bracketed part of the message
            return rootCauseMsg.replaceAll(" \\[.*?\\] ", " ");
        } else if (rootCauseMsg.startsWith("URI does not specify a valid host name")) {
            return "Invalid Group URL";
        } else {
            return rootCauseMsg;
        }
    }

    public static String getRootCauseMessage(Throwable throwable) {
        return getRootCauseMessage(throwable, null);
    }

    public static String getRootCauseMessage(Throwable throwable, String defaultMessage) {
        // Recurses down getCause, carrying each message along; for A("outer") caused by B("inner")
        // it returns "inner", and returns defaultMessage only when throwable is null.
        return throwable != null ? getRootCauseMessage(throwable.getCause(), throwable.getMessage()) : defaultMessage;
    }
}
