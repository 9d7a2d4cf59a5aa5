package com.talnolio.xrebel.exceptions.sdk;

/**
 * Only created to capture the current stack, and of its own class so it can be told apart from
 * other exceptions.
 */
class Dummy extends Exception {
    /**
     * Fixed, so serialized forms do not depend on a computed version id.
     */
    private static final long serialVersionUID = 1L;
}
