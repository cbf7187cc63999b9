/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): what the Places
 * calls answer, a list of results with the status of the call.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public abstract class DataBuffer<T> {

	private final Status status;
	private final List<T> items;

	DataBuffer(Status status, List<T> items) {
		this.status = status;
		this.items = items;
	}

	public Status getStatus() {
		return status;
	}

	public int getCount() {
		return items.size();
	}

	public T get(int position) {
		return items.get(position);
	}

	/** Nothing is held outside the Java heap here. */
	public void release() {
	}
}
