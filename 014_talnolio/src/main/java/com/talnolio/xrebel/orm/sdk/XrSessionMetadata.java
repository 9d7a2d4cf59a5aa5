/*
 * As one shared singleton, records which entity manager objects were bootstrapped through JPA.
 * setSessionJPA adds one, and isSessionJPA answers by set membership.
 */
package com.talnolio.xrebel.orm.sdk;

import com.talnolio.xrebel.StringSets;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.util.Set;

@Singleton
public class XrSessionMetadata {

    /**
     * Starts empty; setSessionJPA adds each session that JPA bootstrapped.
     */
    private final Set<Object> sessionsWithJPaBootstrap = StringSets.<Object>of();

    /**
     * Package-private, so code outside this package can't construct it directly.
     */
    XrSessionMetadata() { }

    public boolean isSessionJPA(Object entityManager) {
        return sessionsWithJPaBootstrap.contains(entityManager);
    }

    public void setSessionJPA(Object entityManager) {
        sessionsWithJPaBootstrap.add(entityManager);
    }
}
