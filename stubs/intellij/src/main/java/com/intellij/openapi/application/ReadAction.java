// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
    private ReadAction() {}
    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return ApplicationManager.getApplication().runReadAction(action);
    }
}
