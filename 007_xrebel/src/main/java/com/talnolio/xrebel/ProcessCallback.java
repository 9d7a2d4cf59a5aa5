package com.talnolio.xrebel;

/**
 * Process hooks; all of them do nothing by default.
 */
public abstract class ProcessCallback {

    /**
     * Subclasses override only the hooks they need.
     */
    public void onStart(ProcessOptions options) {}

    public void destroyWith(Process process, ProcessOptions options) {}

    public void destroy(Process process) {}
}
