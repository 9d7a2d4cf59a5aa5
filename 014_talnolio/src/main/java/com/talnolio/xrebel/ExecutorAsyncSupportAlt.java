/*
 * Subclass of ProbeContext that declares no members of its own.
 */
package com.talnolio.xrebel;

public class ExecutorAsyncSupportAlt extends ProbeContext {
}
