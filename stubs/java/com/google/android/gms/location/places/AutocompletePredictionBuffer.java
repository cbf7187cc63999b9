/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): the suggestions
 * answered by getAutocompletePredictions, with the status of the call.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class AutocompletePredictionBuffer {

	private final Status status;
	private final List<AutocompletePrediction> predictions;

	AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
		this.status = status;
		this.predictions = predictions;
	}

	public Status getStatus() {
		return status;
	}

	public int getCount() {
		return predictions.size();
	}

	public AutocompletePrediction get(int position) {
		return predictions.get(position);
	}

	/** Nothing is held outside the Java heap here. */
	public void release() {
	}
}
