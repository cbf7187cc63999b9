/*
 * Stand-in for Google Play services (com.google.android.gms.common.api): the result of a call.
 * The stand-in APIs compute it at once; the callback is run on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onResult(result);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}
}
