package com.talnolio.xrebel;

/**
 * Does not kill the process when asked to destroy.
 */
public class NoOpProcessKiller implements ProcessTerminator {

    /**
     * A shared instance that leaves the process running.
     */
    public static final ProcessTerminator NO_OP = new NoOpProcessKiller();

    @Override
    public void destroy(Process process) {

    }

}
