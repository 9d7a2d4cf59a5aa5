package com.talnolio.xrebel.orm.sdk;

import com.talnolio.xrebel.SessionBootstrapSource;
import com.talnolio.xrebel.StringSets;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.util.Set;

@Singleton
public class XrSessionMetadata {

    /**
     * Starts from the sessions listed by the bootstrap, so those count as JPA before any
     * setSessionJPA call.
     */
    private final Set<Object> sessionsWithJPaBootstrap = StringSets.of(new SessionBootstrapSource().getBootstrap().getJpaSessions());

    XrSessionMetadata() { }

    public boolean isSessionJPA(Object entityManager) {
        return sessionsWithJPaBootstrap.contains(entityManager);
    }

    /**
     * Marks the given entity manager as a JPA session for later isSessionJPA checks.
     */
    public void setSessionJPA(Object entityManager) {
        sessionsWithJPaBootstrap.add(entityManager);
    }
}
