/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): place look-ups
 * and autocomplete, answered from the city table shipped as the class path resource
 * /places/cities.csv (id,name,latitude,longitude). Autocomplete matches the typed text as a
 * case- and accent-insensitive prefix of the city name; bounds and filter are not used.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {

	private static final String CITIES = "/places/cities.csv";

	private static List<Place> cities;

	GeoDataApi() {
	}

	/**
	 * The client is never used here and no request leaves the process. In Play services the
	 * look-up is a request made through that client.
	 */
	public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
		List<Place> found = new ArrayList<Place>();
		for (String id : placeIds) {
			Place place = findById(id);
			if (place == null) {
				return new PendingResult<PlaceBuffer>(new PlaceBuffer(
						new Status(Status.ERROR, "Unknown place id: " + id), Collections.<Place>emptyList()));
			}
			found.add(place);
		}
		return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(Status.SUCCESS, null), found));
	}

	public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
			String query, LatLngBounds bounds, AutocompleteFilter filter) {
		List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
		String prefix = query == null ? "" : normalize(query.trim());
		if (!prefix.isEmpty()) {
			for (Place city : cities()) {
				if (normalize(city.getName().toString()).startsWith(prefix)) {
					predictions.add(new AutocompletePrediction(city.getId(), city.getName().toString()));
				}
			}
		}
		return new PendingResult<AutocompletePredictionBuffer>(
				new AutocompletePredictionBuffer(new Status(Status.SUCCESS, null), predictions));
	}

	private static Place findById(String id) {
		for (Place city : cities()) {
			if (city.getId().equals(id)) {
				return city;
			}
		}
		return null;
	}

	private static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static synchronized List<Place> cities() {
		if (cities == null) {
			List<Place> list = new ArrayList<Place>();
			InputStream in = GeoDataApi.class.getResourceAsStream(CITIES);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
				try {
					reader.readLine(); // header
					String line;
					while ((line = reader.readLine()) != null) {
						String[] f = line.split(",");
						list.add(new Place(f[0].trim(), f[1].trim(),
								new LatLng(Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()))));
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + CITIES, e);
			}
			cities = list;
		}
		return cities;
	}
}
