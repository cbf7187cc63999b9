/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): the suggestions
 * answered by getAutocompletePredictions, with the status of the call.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> {

	AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
		super(status, predictions);
	}
}
