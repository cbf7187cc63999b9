/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): a place with its
 * id, name and coordinates.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {

	private final String id;
	private final String name;
	private final LatLng latLng;

	Place(String id, String name, LatLng latLng) {
		this.id = id;
		this.name = name;
		this.latLng = latLng;
	}

	public String getId() {
		return id;
	}

	public CharSequence getName() {
		return name;
	}

	public LatLng getLatLng() {
		return latLng;
	}
}
