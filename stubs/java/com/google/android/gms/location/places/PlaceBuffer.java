/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): the places
 * answered by getPlaceById, with the status of the call.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer extends DataBuffer<Place> {

	PlaceBuffer(Status status, List<Place> places) {
		super(status, places);
	}
}
