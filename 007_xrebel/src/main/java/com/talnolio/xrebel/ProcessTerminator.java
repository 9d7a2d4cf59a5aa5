/*
 * Single-method strategy for ending a process; the implementations here either call
 * Process.destroy() or do nothing.
 */
package com.talnolio.xrebel;

public interface ProcessTerminator {
    void destroy(Process process);
}
