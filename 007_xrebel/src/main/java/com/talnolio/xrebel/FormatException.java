/*
 * Checked exception that carries only a message and no cause.
 */
package com.talnolio.xrebel;

final class FormatException extends Exception {

    private static final long serialVersionUID = 5355281266579392077L;

    public FormatException(String message) {
        super(message);
    }
}
