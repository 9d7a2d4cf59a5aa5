package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

/**
 * Notified when request contexts are started and stopped.
 */
public interface RequestContextListener {
    /**
     * context may be null, so implementations must handle starts that produced no context.
     */
    void onContextStarted(@Nullable RequestContext context, RootMethodInfo rootMethod);

    void onContextStopped(RequestContext context);
}
