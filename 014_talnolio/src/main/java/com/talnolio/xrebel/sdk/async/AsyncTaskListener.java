/*
 * Callback that is handed each asynchronous task to register.
 */
package com.talnolio.xrebel.sdk.async;

public interface AsyncTaskListener {
	void registerTask(AsyncTask task);
}
