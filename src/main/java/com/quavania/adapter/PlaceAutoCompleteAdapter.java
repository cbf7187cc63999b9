/*
 * Feeds an AutoCompleteTextView with place suggestions. The widget's filter calls performFiltering
 * on a worker thread, and that runs getAutocomplete. getAutocomplete makes a blocking Places Geo
 * Data query with the stored client, bounds and filter, and turns the answer into a list of
 * PlaceAutocomplete. publishResults then puts that list into mResultList on the UI thread.
 * getCount and getItem read only mResultList, so a suggestion shows only after it has been
 * published. A failed query or a null constraint gives an empty list.
 */
package com.quavania.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of places for an AutoCompleteTextView: the typed text is sent to the Places Geo Data
 * API and each prediction becomes a PlaceAutocomplete (place id and description). The callers
 * resolve the chosen place id with Places.GeoDataApi.getPlaceById.
 */
public class PlaceAutoCompleteAdapter extends ArrayAdapter<PlaceAutoCompleteAdapter.PlaceAutocomplete> {

    private static final String TAG = "PlaceAutoCompleteAdapter";

    // Current suggestions
    private List<PlaceAutocomplete> mResultList = new ArrayList<PlaceAutocomplete>();

    /**
     * Shared by every prediction request; this class neither connects nor disconnects it.
     */
    private final GoogleApiClient mGoogleApiClient;

    /**
     * Passed unchanged to each prediction request, together with mPlaceFilter.
     */
    private final LatLngBounds mBounds;

    private final AutocompleteFilter mPlaceFilter;

    /**
     * resource is the row layout handed to ArrayAdapter; the three Places values are kept for
     * every later query.
     */
    public PlaceAutoCompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * Counts mResultList, not ArrayAdapter's own items, so the dropdown shows only the published
     * suggestions.
     */
    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, but every instance reads and replaces the same
        // mResultList.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // When the constraint is null, results keeps count 0 and null values, and
                // publishResults turns that into an empty list.
                if (constraint != null) {
                    List<PlaceAutocomplete> list = getAutocomplete(constraint);
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the list and redraws it. Zero predictions, a
                // failed call or a null constraint all end in a fresh empty list and
                // notifyDataSetInvalidated.
                if (results != null && results.count > 0) {
                    mResultList = (List<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<PlaceAutocomplete>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    // Runs on the filter thread: waits for the predictions of the typed text.
    private List<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        // This empty list is what a failed status returns.
        List<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();

        PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter);
        // await blocks until the API answers, so this must run off the UI thread, as
        // performFiltering does.
        AutocompletePredictionBuffer autocompletePredictions = results.await();

        if (!autocompletePredictions.getStatus().isSuccess()) {
            Log.e(TAG, "Error getting autocomplete prediction API call: "
                    + autocompletePredictions.getStatus().toString());
            // The buffer is released on both exits, the failure path included.
            autocompletePredictions.release();
            return resultList;
        }

        for (int i = 0; i < autocompletePredictions.getCount(); i++) {
            AutocompletePrediction prediction = autocompletePredictions.get(i);
            // Id and description are copied into plain objects before release, so nothing keeps a
            // reference to the buffer afterwards.
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
        }
        autocompletePredictions.release();

        return resultList;
    }

    /**
     * One suggestion: the place id to look up and the text shown in the list.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;

        public CharSequence description;

        public PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // The dropdown rows and the completed text both show this description.
            return description.toString();
        }
    }
}
