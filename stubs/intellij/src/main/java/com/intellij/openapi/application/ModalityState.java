// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.application;

public class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();
    /**
     * All three factories return NON_MODAL here, while IntelliJ returns distinct modality states.
     */
    public static ModalityState current() { return NON_MODAL; }
    public static ModalityState defaultModalityState() { return NON_MODAL; }
    public static ModalityState any() { return NON_MODAL; }
}
