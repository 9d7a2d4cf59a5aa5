package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.io.StackInfoAt;

/**
 * Context of type {@link ContextType#ORM} that carries stack information.
 */
public class OrmContext extends RequestContext {

    public final StackInfoAt stackInfo;

    public OrmContext(StackInfoAt stackInfo) {
        // Named after the creating thread; carries no application package info.
        super(new NoContextData(Thread.currentThread().getName()), ContextType.ORM, null);
        this.stackInfo = stackInfo;
    }

}
