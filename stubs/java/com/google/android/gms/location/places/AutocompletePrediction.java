/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): one autocomplete
 * suggestion, a place id and the text shown for it (the city name).
 */
package com.google.android.gms.location.places;

public class AutocompletePrediction {

	private final String placeId;
	private final String description;

	AutocompletePrediction(String placeId, String description) {
		this.placeId = placeId;
		this.description = description;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getDescription() {
		return description;
	}
}
