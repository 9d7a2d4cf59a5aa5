// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalSystemUtil {
    private static final Map<String, String> RUNNER_IDS = new ConcurrentHashMap<>();
    private ExternalSystemUtil() {}
    public static String getRunnerId(String executorId) { return RUNNER_IDS.get(executorId); }
    public static void registerRunnerId(String executorId, String runnerId) { RUNNER_IDS.put(executorId, runnerId); }
}
