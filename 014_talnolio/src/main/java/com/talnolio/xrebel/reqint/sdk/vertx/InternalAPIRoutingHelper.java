package com.talnolio.xrebel.reqint.sdk.vertx;

/**
 * Helper class that decides if a request needs XRebel's internal Vert.x handler.
 */
public class InternalAPIRoutingHelper {

    /**
     * A path must contain one of these names as a substring, in addition to the marker checked in
     * useXRebelHandler, to be routed internally.
     */
    private static final String[] INTERNAL_API_ENDPOINTS = {
            "updates", "session", "internalUpdates", "settings",
            "sharing", "version", "statistics", "couchbaseSettings",
            "support", "licensing", "init", "resources" };

    public static boolean useXRebelHandler(boolean isPOST, String path) {
        if (!isPOST) {
            return false;
        }
        // Matching is by substring anywhere in the path, so the marker may sit in any segment; a
        // null path throws here.
        if (!path.contains("a65f4bf22bdd793dca6963ffe7fa0c62")) {
            return false;
        }
        // Order only affects which name matches first, never the result, since any match returns
        // true.
        for (String x : INTERNAL_API_ENDPOINTS) {
            if (path.contains(x)) {
                return true;
            }
        }
        return false;
    }

    // condition source code that calls useXRebelHandler for the given request variable
    public static String getConditionString(String requestName) {
        // Builds Java source that is compiled into the instrumented class, so the class name and
        // method signature must stay in sync with useXRebelHandler.
        return "(" + InternalAPIRoutingHelper.class.getName()
                + ".useXRebelHandler(" + requestName
                + ".method().equals(io.vertx.core.http.HttpMethod.POST), " + requestName
                + ".path())" + ")";
    }
}
