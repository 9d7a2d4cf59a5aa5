package com.talnolio.xrebel;

/**
 * Two termination operations, each returning a boolean result. ProcessDestroyerAdapter routes
 * destroyWith to tryDestroy and destroy to forceDestroy.
 */
public interface ProcessDestroyer {
    boolean tryDestroy(Process process);

    boolean forceDestroy(Process process);
}
