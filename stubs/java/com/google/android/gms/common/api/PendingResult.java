/*
 * Stand-in for Google Play services (com.google.android.gms.common.api): the result of a call.
 * The stand-in APIs compute it at once; the callback is run at once, on the caller's (main) thread.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
