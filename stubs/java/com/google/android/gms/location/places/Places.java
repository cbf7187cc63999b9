/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): entry point of
 * the Geo Data API, answered from a small table of French cities (see GeoDataApi).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

	public static final Api GEO_DATA_API = new Api();

	public static final GeoDataApi GeoDataApi = new GeoDataApi();

	private Places() {
	}
}
