/*
 * Adapts a ProcessDestroyer to the ProcessCallback hooks. destroyWith calls tryDestroy and destroy
 * calls forceDestroy, and both boolean results are discarded; onStart keeps the inherited empty
 * behaviour.
 */
package com.talnolio.xrebel;

public class ProcessDestroyerAdapter extends ProcessCallback {
    private final ProcessDestroyer destroyer;

    public ProcessDestroyerAdapter(final ProcessDestroyer destroyer) {
        // Rejects null at construction, so neither hook can later call through a null destroyer.
        if (destroyer == null) { throw new IllegalArgumentException("Process destroyer must be provided."); }
        this.destroyer = destroyer;
    }

    @Override public void destroyWith(Process process, ProcessOptions options) {
        destroyer.tryDestroy(process);
    }

    @Override public void destroy(Process process) {
        destroyer.forceDestroy(process);
    }
}
