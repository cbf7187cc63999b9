/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): the places
 * answered by getPlaceById, with the status of the call.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer {

	private final Status status;
	private final List<Place> places;

	PlaceBuffer(Status status, List<Place> places) {
		this.status = status;
		this.places = places;
	}

	public Status getStatus() {
		return status;
	}

	public int getCount() {
		return places.size();
	}

	public Place get(int position) {
		return places.get(position);
	}

	/** Nothing is held outside the Java heap here. */
	public void release() {
	}
}
