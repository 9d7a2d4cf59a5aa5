package com.talnolio.xrebel.sdk.http;

/**
 * A listener which any HTTP injection can subscribe to and signal
 * a flip in status.
 */
public interface InjectionListener {

	/**
	 * status is the new state after the flip.
	 */
	void onChange(boolean status);

}
