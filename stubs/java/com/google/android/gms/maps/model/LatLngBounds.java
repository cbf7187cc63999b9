/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model): a rectangle given by its
 * south-west and north-east corners, which the stand-in Places API does not read.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public LatLngBounds(LatLng southwest, LatLng northeast) {
	}
}
