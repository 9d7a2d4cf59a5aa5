package com.talnolio.xrebel;

/**
 * A checked exception that carries only a message.
 */
final class RebelException extends Exception {
	private static final long serialVersionUID = 5355281266579392077L;

	public RebelException(String cause) {
		super(cause);
	}
}
