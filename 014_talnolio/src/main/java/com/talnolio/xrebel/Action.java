/*
 * Declares a single-method callback type.
 */
package com.talnolio.xrebel;

public interface Action {
    void execute();
}
