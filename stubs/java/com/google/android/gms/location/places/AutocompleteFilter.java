/*
 * Stand-in for the Google Places API (com.google.android.gms.location.places): restricts
 * autocomplete results; the app passes none, so it carries nothing.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
