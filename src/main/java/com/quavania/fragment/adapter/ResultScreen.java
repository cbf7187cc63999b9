/*
 * Runs a partner search screen: a form picks one of the user's sports, a level, a distance from
 * the seek bar, a gender filter, and a position. The position comes either from the device
 * location or from a city chosen in a Places autocomplete field. onCreateView binds the views and
 * connects the Places client, initViewSearch wires the form, and the validate button drives
 * prepareRequestForSearch, which resolves the position and calls sendRequestForSearch.
 * initViewResult parses the JSON array response into listCards, shown as swipeable cards whose
 * exits are posted back through sendResultSwappingUser or sendResultSwappingPartner. Panels are
 * switched by visibility, and the coordinate fields, listCards and the LocationManager are shared
 * state written by callbacks and read by the search.
 */
package com.quavania.fragment.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.quavania.R;
import com.quavania.adapter.PlaceAutoCompleteAdapter;
import com.quavania.adapter.SimpleCardAdapter;
import com.quavania.layout.ResultActivity;
import com.quavania.modele.CardMatching;
import com.quavania.modele.CardMatchingPartner;
import com.quavania.modele.CardMatchingUser;
import com.quavania.modele.CharacteristicItem;
import com.quavania.modele.SportItem;
import com.quavania.modele.ValueCharacteristicItem;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives location updates registered in onResume, which arrive in onLocationChanged and
 * onProviderDisabled.
 */
public class ResultScreen extends Fragment implements GoogleApiClient.OnConnectionFailedListener, LocationListener  {

	/**
	 * Static, so every instance shares it; initValues assigns the class simple name on each view
	 * creation.
	 */
	protected static  String TAG = null;



	// View
	View convertView;
	/**
	 * Captured in initValues and refreshed in onResume; nearly every method and callback uses it
	 * for context, preferences, resources and dialogs, so initValues must run before any other
	 * init method.
	 */
	Activity activity;
	RelativeLayout relativeLayoutLoadingResult, relativeLayoutNoResult, relativeLayoutResult;
	ScrollView relativeLayoutSearch;
	RelativeLayout relativeLayoutNoSports;
	TextView textview_checkbox_man, textview_checkbox_woman, textview_level_title, textview_distance_title, textview_distance, textview_sex_title, textview_sport_title;
	ImageView imageView_man, imageView_woman, cross_autocomplete;
	RelativeLayout relative_layout_man, relative_layout_woman;
	Spinner spinner_sports, spinner_level;
	WebView webview;
	SeekBar seekbar;
	ImageButton button_like, button_unlike;
	Button button_search_again;
	Button button_go_sports;
	Switch switch_geoloc;


	// GoogleApiClientPlaces
	protected GoogleApiClient mGoogleApiClient;
	/**
	 * Bounds spanning latitude -85 to 85, handed to PlaceAutoCompleteAdapter together with the
	 * Places client.
	 */
	private static final LatLngBounds BOUNDS_WORLD = new LatLngBounds(new LatLng(-85, 180), new LatLng(85, -180));
	private AutoCompleteTextView mAutocompleteView;
	private PlaceAutoCompleteAdapter mAdapter;


	// List
	private List<SportItem> listSports = new ArrayList<SportItem>();
	/**
	 * Cards of the current result set: cleared on each array response, filled by initViewResult,
	 * shown by SimpleCardAdapter and shrunk from the front as cards leave; its emptiness decides
	 * when the search form comes back.
	 */
	private List<CardMatching> listCards = new ArrayList<CardMatching>();

	// SharedPreferences
	protected SharedPreferences settingsClient;
	protected SharedPreferences settingsUser;


	// Values
	int sportId = 0;
	/**
	 * Kilometres chosen on the seek bar; starts at 1 to match seekbar.setProgress(1), which runs
	 * before the change listener is attached and so never writes this field itself.
	 */
	int distanceChoose = 1;
	/**
	 * Coordinates of the city picked in the autocomplete field; 0.0 in either one means no city is
	 * chosen, and the clear cross resets both to 0.0.
	 */
	Double latitude_city = 0.0, longitude_city = 0.0;
	/**
	 * Device coordinates, written by onLocationChanged and by the last-known reads in
	 * prepareRequestForSearch; they keep their old value when no fix is available.
	 */
	Double latitude = 0.0, longitude = 0.0;


	// Button
	Button button_validate_search;

	// Location
	private final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
	/**
	 * Stays null until a location path creates it; onResume and onPause only register or remove
	 * updates when it is set, and a null manager also forces the switch off in onResume.
	 */
	LocationManager manager;
	private String provider;
	/**
	 * Set in initValues when the device runs API 23 or later, where location permissions are
	 * checked at run time before the manager is used.
	 */
	private boolean androidM = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The init calls below depend on this order: initValues sets activity and listSports, the
		// two field methods bind the views, and initGoogleApi binds the autocomplete field, all
		// before initViewSearch wires listeners onto them.
		convertView = inflater.inflate(R.layout.layout_result_screen, container, false);


		initValues();
		initFieldsPassive();
		initFieldsActive();
		initGoogleApi();


		// A null result from Utils.getUserSports hides the search form and offers a button to the
		// sports screen; any list, even an empty one, shows the form and wires it.
		if (listSports == null){
			relativeLayoutSearch.setVisibility(View.INVISIBLE);
			relativeLayoutNoSports.setVisibility(View.VISIBLE);
			button_go_sports.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces the drawer content with SportsScreen and selects the second drawer
					// section (index 1) so the menu matches the screen shown.
					Fragment fragment = new SportsScreen();
					((MaterialNavigationDrawer) activity).setFragment(fragment, getString(R.string.search));
					MaterialSection  section = ((MaterialNavigationDrawer) activity).getSectionList().get(1);
					((MaterialNavigationDrawer) activity).setSection(section);
				}
			});

		} else if (listSports != null){
			relativeLayoutNoSports.setVisibility(View.INVISIBLE);
			relativeLayoutSearch.setVisibility(View.VISIBLE);
			initViewSearch();
		}

		// Rebuilds the host activity's options menu now that this fragment's view exists.
		activity.invalidateOptionsMenu();


		return convertView;
	}






	//Permission access Location
	public void initLocationProvider(String from){

		// The from argument only names the caller in the log.
		Log.i(TAG, from);
		Log.i(TAG, getContext() + "");
		Log.i(TAG, activity + "");

		// On API 23 and later, when neither fine nor coarse location is granted, the method asks
		// for permission and returns without touching the manager; the answer arrives in
		// onRequestPermissionsResult, which calls this method again on a grant.
		if (androidM == true){
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// When the system says a rationale should be shown for both permissions the
				// request is made at once; in every other case an OK/Cancel dialog explains the
				// need first, only OK starts the request, and Cancel leaves it unasked.
				if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)){
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_LOCATION);
					return;
				}
				showMessageOKCancel(activity.getResources().getString(R.string.active_location), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_LOCATION);
					}
				});

				return;
			}

			// getBestProvider with enabledOnly false may name a provider that is switched off; its
			// last known fix, if any, goes through onLocationChanged into latitude and longitude
			// so a search can use it before a live update arrives.
			manager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			provider = manager.getBestProvider(criteria, false);
			Location location = manager.getLastKnownLocation(provider);
			if(location!=null){
				System.out.println("Provider " + provider + " has been selected.");
				onLocationChanged(location);

			}

		} else {
			// Before API 23 location permissions are granted at install, so the same setup runs
			// without a check.
			manager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			provider = manager.getBestProvider(criteria, false);
			Location location = manager.getLastKnownLocation(provider);
			if(location!=null){
				System.out.println("Provider " + provider + " has been selected.");
				onLocationChanged(location);
			}
		}
		// The switch mirrors whether the GPS provider is enabled: on hides the city field and its
		// cross, off shows them and calls Utils.showLocationServiceView. A change of switch state
		// fires the listener from initViewSearch, so turning it on here can re-enter this method
		// once with the switch already on, which then stops.
		if (manager != null)


			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Log.i(TAG, "Switch ON");
				switch_geoloc.setChecked(true);
				mAutocompleteView.setVisibility(View.GONE);
				cross_autocomplete.setVisibility(View.GONE);

			} else {
				Log.i(TAG, "Switch OFF");
				switch_geoloc.setChecked(false);
				mAutocompleteView.setVisibility(View.VISIBLE);
				cross_autocomplete.setVisibility(View.VISIBLE);

				if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					Utils.showLocationServiceView(activity);
				}
			}
	}



	/**
	 * OK runs okListener; Cancel has a null listener, so it only dismisses the dialog.
	 */
	public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		Log.i (TAG, requestCode+ " / " + grantResults.toString() + " / " + permissions.toString());
		// Only grantResults[0] is read, which is fine location in the order both request calls
		// use. An empty array, as on a cancelled request, counts as a refusal.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.i(TAG, "Accepte permission");

					// A null switch means the views are not bound, so ResultActivity.dialogReload
					// is called instead of touching them; otherwise a grant reruns the provider
					// setup and a refusal falls back to the city field.
					if (switch_geoloc == null){
						ResultActivity.dialogReload();
					} else {
						initLocationProvider("OnRequestPermissionsResults");

					}

				} else {

					Log.i(TAG, "Refuse permission");
					if (switch_geoloc == null){
						ResultActivity.dialogReload();
					} else {
						switch_geoloc.setChecked(false);
						mAutocompleteView.setVisibility(View.VISIBLE);
						cross_autocomplete.setVisibility(View.VISIBLE);
					}

				}
				return;
			}
			default:
				// Other request codes go to the default Fragment handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}





	public void initValues(){
		TAG = this.getClass().getSimpleName();
		activity = getActivity();
		// Opens two private preference files, tokenUserData and tokenClientData, held for the
		// fragment's lifetime.
		settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
		settingsClient = activity.getSharedPreferences("tokenClientData", Context.MODE_PRIVATE);
		// Replaces the empty list created at the field; onCreateView treats a null result as the
		// user having no sports.
		listSports = Utils.getUserSports(activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			androidM = true;
		} else {
			androidM = false;
		}
	}




	//Lifecyle for disconnect the Android Location listener
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		// The first block forces the city chooser whenever there is no manager or GPS is off; it
		// reads switch_geoloc and the autocomplete field, so it relies on onCreateView having
		// bound them.
		activity = getActivity();
		if ((manager == null) || (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))){
			Log.i(TAG, "Switch Resume OFF");
			switch_geoloc.setChecked(false);
			mAutocompleteView.setVisibility(View.VISIBLE);
			cross_autocomplete.setVisibility(View.VISIBLE);
		}
		super.onResume();

		// Registers this fragment for updates every 5000 ms or 10 m from the chosen provider so
		// onLocationChanged keeps the coordinates current while visible; on API 23 and later only
		// when at least one location permission is granted.
		if (androidM == true){

			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (manager != null){
					manager.requestLocationUpdates(provider, 5000, 10, this);
				}
			}


		} else {

			if (manager != null){
				manager.requestLocationUpdates(provider, 5000, 10, this);
			}

		}


	}


	@Override
	public void onDestroyView() {
		// initGoogleApi connects a new client each time the view is created.
		mGoogleApiClient.disconnect();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
			super.onPause();
		// Removes the updates onResume registered under the same permission test, so no location
		// callbacks reach the fragment while it is paused.
		if (androidM == true){

			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (manager != null){
					manager.removeUpdates(this);
				}
			}


		} else {
			if (manager != null){
				manager.removeUpdates(this);
			}
		}

	}







	//Initialisation for search view widget
	public void initFieldsActive() {

		Log.i(TAG, "ici");

		// Binds the form's input widgets; initViewSearch and initLocationProvider dereference
		// these fields directly, so this must run before them.
		textview_checkbox_man = (TextView) convertView.findViewById(R.id.textview_checkbox_man);
		textview_checkbox_woman = (TextView) convertView.findViewById(R.id.textview_checkbox_woman);


		imageView_man = (ImageView) convertView.findViewById(R.id.imageview_man);
		imageView_woman = (ImageView) convertView.findViewById(R.id.imageview_woman);

		relative_layout_man = (RelativeLayout) convertView.findViewById(R.id.relative_layout_man);
		relative_layout_woman = (RelativeLayout) convertView.findViewById(R.id.relative_layout_woman);

		spinner_sports = (Spinner) convertView.findViewById(R.id.spinner_sport);
		spinner_level = (Spinner) convertView.findViewById(R.id.spinner_level);

		seekbar = (SeekBar) convertView.findViewById(R.id.seekBar);

		button_validate_search = (Button) convertView.findViewById(R.id.button_validate_search);

		switch_geoloc = (Switch) convertView.findViewById(R.id.switch_geoloc);
		cross_autocomplete = (ImageView) convertView.findViewById(R.id.cross_autocomplete);

	}



	//Connected to GoogleApiClient (Places)
	public void initGoogleApi(){

		// Construct a GoogleApiClient for the Places GEO_DATA_API and connect it explicitly.
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(Places.GEO_DATA_API)
				.build();

		mGoogleApiClient.connect();


			// The autocomplete field is bound here rather than in the field methods, so
			// initGoogleApi must run before anything shows or hides mAutocompleteView.
			mAutocompleteView = (AutoCompleteTextView)convertView.findViewById(R.id.autoCompleteGeoloc);
			mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);

			// The adapter queries suggestions through the same client, with BOUNDS_WORLD and a
			// null last argument; a tapped suggestion goes to mAutocompleteClickListener, which
			// resolves its coordinates.
			mAdapter = new PlaceAutoCompleteAdapter(activity, android.R.layout.simple_list_item_1,
					mGoogleApiClient, BOUNDS_WORLD, null);
			mAutocompleteView.setAdapter(mAdapter);


	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		// Only shows a short error toast; nothing is retried.
		Toast.makeText(activity, "Oups, une erreur est survenue", Toast.LENGTH_SHORT).show();
	}





	// Initlisation for basic view widget
	public void initFieldsPassive(){

		// The panels bound here are switched by visibility: no sports, search form (a ScrollView),
		// loading, result and no result.
		relativeLayoutNoSports = (RelativeLayout) convertView.findViewById(R.id.layout_relative_nosports);

		relativeLayoutSearch = (ScrollView) convertView.findViewById(R.id.layout_relative_search);

		relativeLayoutLoadingResult = (RelativeLayout) convertView.findViewById(R.id.layout_relative_loading_result);
		relativeLayoutResult = (RelativeLayout) convertView.findViewById(R.id.layout_relative_result);
		relativeLayoutNoResult= (RelativeLayout) convertView.findViewById(R.id.layout_relative_no_result);

		button_search_again = (Button)  convertView.findViewById(R.id.button_search_again);

		textview_level_title = (TextView) convertView.findViewById(R.id.textview_level_title);
		textview_distance_title = (TextView) convertView.findViewById(R.id.textview_distance_title);
		textview_distance = (TextView) convertView.findViewById(R.id.textview_distance);
		textview_sex_title  = (TextView) convertView.findViewById(R.id.textview_sex_title);
		textview_sport_title = (TextView) convertView.findViewById(R.id.textview_sport_title);

		button_go_sports = (Button) convertView.findViewById(R.id.button_go_sport);

		webview = (WebView) convertView.findViewById(R.id.loader_search);
		// The loading panel animates a GIF from the app assets through this WebView.
		webview.loadUrl("file:///android_asset/loader.gif");

	}






	//Configuration switch, spinner, seekbar, button
	public void initViewSearch(){

		switch_geoloc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// On runs initLocationProvider, which checks permission and the GPS provider and
				// may switch back off; off calls showGeolocChooser(true) to show the city field.
				if (isChecked){
					Log.i(TAG, "Switch OnCheckedChanged ON ");
					initLocationProvider("Switch");

				} else {
					Log.i(TAG, "Switch OnCheckedChanged OFF");
					showGeolocChooser(true);

				}

			}
		});


		cross_autocomplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text and zeroing the coordinates together makes
				// prepareRequestForSearch treat the city as not chosen; clearing only the text
				// would leave the old coordinates in use.
				mAutocompleteView.setText("");
				latitude_city = 0.0;
				longitude_city = 0.0;
			}
		});


		//spinner sports
		ArrayList<String> stringsvalue = new ArrayList<String>();
		for (SportItem sport : listSports){
			// Capitalises only the first letter, e.g. "tennis" becomes "Tennis";
			// prepareRequestForSearch rebuilds the same string to find the sport id, so both must
			// stay identical, and each name needs at least one character for substring(0,1).
			stringsvalue.add(sport.getName().substring(0,1).toUpperCase() + sport.getName().substring(1));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_dropdown_item_1line, stringsvalue);
		spinner_sports.setAdapter(adapter);

		//spinner level
		ArrayList<String> stringslevelvalue = new ArrayList<String>();
		// Constant.listLevel holds string resource ids shown in order; the selected position is
		// later used as an index into Constant.listLevelHM, so both lists must have the same
		// length and order.
		for (Integer level : Constant.listLevel){

			stringslevelvalue.add(getResources().getString(level));
		}
		ArrayAdapter<String> adapterLevel = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, stringslevelvalue);
		spinner_level.setAdapter(adapterLevel);

		//seekbar
		seekbar.setProgress(1);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Moving the bar to 25 shows "25 km" and stores 25 as the search distance.
				TextView textview_distance = (TextView) convertView.findViewById(R.id.textview_distance);
				textview_distance.setText(progress + " km");
				distanceChoose = progress;

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
		});

		//button
		relative_layout_man.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				// Each tap toggles one option through unableDisableSex; the pair of states decides
				// the gender sent.
				unableDisableSex(true);


			}
		});




		relative_layout_woman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				unableDisableSex(false);

			}
		});


		button_validate_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The whole search, including position checks and messages, lives in
				// prepareRequestForSearch.
				prepareRequestForSearch();

			}
		});

		Log.i(TAG, "End initViewSearch");
	}



	public void showGeolocChooser (boolean active){

		// true shows the city chooser (switch off, field and cross visible), false hides it with
		// the switch on; setChecked fires the switch listener only when the state changes, so
		// calling this from the listener's off branch does not loop.
		if (active == true){
			Log.i(TAG, "showGeolocChooser checked false");
			switch_geoloc.setChecked(false);
			mAutocompleteView.setVisibility(View.VISIBLE);
			cross_autocomplete.setVisibility(View.VISIBLE);

		} else {
			Log.i(TAG, "showGeolocChooser checked true");
			switch_geoloc.setChecked(true);
			mAutocompleteView.setVisibility(View.GONE);
			cross_autocomplete.setVisibility(View.GONE);
		}

	}



	//Sending url request
	public void prepareRequestForSearch(){

		/* spinner prepare */
		String gender = "";
		// The last sport whose capitalised name equals the spinner text sets sportId; with no
		// match it keeps its previous value, 0 at first. It is a field because initViewResult
		// copies it into user cards. Without an internet connection, as
		// Utils.haveInternetConnection reports, the method reads the form and then does nothing
		// else.
		for (SportItem sport : listSports){

			if((sport.getName().substring(0,1).toUpperCase() + sport.getName().substring(1)).equals(spinner_sports.getSelectedItem().toString())) {

				sportId = sport.getId();

			}
		}
		/* spinner level */
		ArrayList<Integer> listLevelId = Constant.listLevelHM;
		// The spinner position maps straight to an id: position 2 sends listLevelHM.get(2).
		int levelId = listLevelId.get(spinner_level.getSelectedItemPosition());

		/* seekbar */
		int distance = distanceChoose;

		//sex
		if(imageView_man.getAlpha() == 1 && imageView_woman.getAlpha() != 1){
			// Alpha exactly 1 marks a selected option, as unableDisableSex sets it: man alone
			// sends "m", woman alone "f", both or neither "all".
			gender = "m";
		} else if (imageView_man.getAlpha() != 1 && imageView_woman.getAlpha() == 1){
			gender = "f";
		} else {
			gender = "all";
		}

		//manage GPS or Manual for search

		if (Utils.haveInternetConnection(activity)){


			//if manager is empty
			if (manager == null && switch_geoloc.isChecked()){
				// Without a location permission the request flow is started and the search waits
				// until the user taps it again.
				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					initLocationProvider("prepareRequestForSearch");
					return;
				}
				// With a permission held, the manager is created here the same way as in
				// initLocationProvider, and a last known fix seeds the coordinates.
				manager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				provider = manager.getBestProvider(criteria, false);
				Location location = manager.getLastKnownLocation(provider);
				if(location!=null){
					System.out.println("Provider " + provider + " has been selected.");
					onLocationChanged(location);
				}
			}



			//Start request with geoloc
			if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && switch_geoloc.isChecked()){

				Log.i(TAG, "GPS  activated");
				String locationGPSProvider = LocationManager.GPS_PROVIDER;


				// When no location permission is held, the request flow is started and the reads
				// below wait for the next search.
				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


					initLocationProvider("prepareRequestForSearch");
					return;

				}

				// The GPS fix is tried first and the network fix second; when both are null,
				// latitude and longitude keep what onLocationChanged or an earlier read stored.
				Location lastKnownLocationGPS = manager.getLastKnownLocation(locationGPSProvider);

				if (lastKnownLocationGPS != null) {
					latitude = lastKnownLocationGPS.getLatitude();
					longitude = lastKnownLocationGPS.getLongitude();
				} else {
					String locationProviderNETWORK = LocationManager.NETWORK_PROVIDER;
					Location lastKnownLocationNETWORK = manager.getLastKnownLocation(locationProviderNETWORK);
					if (lastKnownLocationNETWORK != null){
						latitude = lastKnownLocationNETWORK.getLatitude();
						longitude = lastKnownLocationNETWORK.getLongitude();
					}
				}

				// Either coordinate exactly 0.0 counts as no position and shows the error toast;
				// otherwise the form is hidden and the loading panel shown before the asynchronous
				// request starts.
				if (longitude != 0.0 && latitude != 0.0) {
					relativeLayoutSearch.setVisibility(View.GONE);
					relativeLayoutLoadingResult.setVisibility(View.VISIBLE);
					sendRequestForSearch(sportId, levelId, distance, latitude, longitude, gender);

				} else {
					Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
				}



				//Start request with google address
			} else if (!switch_geoloc.isChecked()&& latitude_city != 0.0 && longitude_city != 0.0){


				if (latitude_city != 0.0 && longitude_city !=0.0){
					// Reached only with the switch off and both city coordinates set by the Places
					// callback.
					relativeLayoutSearch.setVisibility(View.GONE);
					relativeLayoutLoadingResult.setVisibility(View.VISIBLE);
					sendRequestForSearch(sportId, levelId, distance, latitude_city, longitude_city, gender);
				} else {
					Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
				}


				//no city entered and geoloc switched off
			} else if (mAutocompleteView.length() == 0 && !switch_geoloc.isChecked() && latitude_city == 0 && longitude_city == 0){
				// Empty field, switch off and no stored city: the user is asked for a city.
				Toast.makeText(activity, activity.getString(R.string.miss_city), Toast.LENGTH_SHORT).show();


				//when are request have a bad situation with position list (GPS + geolocation searcher)
			} else {
				// Remaining cases, such as text typed without picking a suggestion (coordinates
				// still 0.0) or the switch on while GPS is disabled, end with the generic error
				// toast.
				Toast.makeText(activity, activity.getString(R.string.error_occured	), Toast.LENGTH_SHORT).show();
			}


		}

	}



	/* Request search */
	public void sendRequestForSearch(int sportId, int levelId ,int distance,  Double latitude, Double longitude, String gender){


		// Sends a GET to Constant.url_host plus Constant.search with the access token and criteria
		// as query parameters; every handler runs later, on the response, and switches the panels.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("access_token", Utils.getUserConnected(activity).getAccess_token());
		params.put("gender", gender);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("idSport", sportId);
		params.put("distance", distance);
		params.put("levelValue", levelId);



		Log.e("URL", Constant.url_host+Constant.search);
		Log.e("gender", gender);
		Log.e("latitude", latitude+"");
		Log.e("longitude", longitude+"");
		Log.e("idSport", sportId+"");
		Log.e("distance",distance+"");
		Log.e("levelValue", levelId+"");

		// A 10 second timeout. On failure or timeout the handlers bring the search form back and
		// say that an error occurred.
		client.setTimeout(10000);

		// A JSON object response is only logged and leaves the panels as they are; a JSON array
		// drives the card view, and both failure overloads restore the form.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				Log.i(TAG, "onSuccess search");
				Log.i(TAG,response.toString());


			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Log.i(TAG, "onSuccess Array search");
				Log.i(TAG, response.toString());
				// Clearing first makes a new search replace, rather than extend, the cards of the
				// previous one.
				listCards.clear();
				if (response.length() == 0){
					relativeLayoutLoadingResult.setVisibility(View.GONE);
					relativeLayoutNoResult.setVisibility(View.VISIBLE);

					// The search-again button is rewired on each empty result and swaps the
					// no-result panel for the form.
					button_search_again.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							relativeLayoutNoResult.setVisibility(View.GONE);
							relativeLayoutSearch.setVisibility(View.VISIBLE);

						}
					});

				} else {
					relativeLayoutLoadingResult.setVisibility(View.GONE);
					// Cards are loaded into the adapter before the result panel becomes visible.
					initViewResult(response);
					relativeLayoutResult.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Log.i(TAG,"onFailure search");
				Log.i(TAG, response + "");
				relativeLayoutLoadingResult.setVisibility(View.GONE);
				relativeLayoutSearch.setVisibility(View.VISIBLE);
				Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {

				Log.i(TAG,"onFailure search");
				Log.i(TAG, result);
				relativeLayoutLoadingResult.setVisibility(View.GONE);
				relativeLayoutSearch.setVisibility(View.VISIBLE);
				Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
			}


		};

		client.get(Constant.url_host+Constant.search, params, responseHandler);

	}





	/* on success */
	public void initViewResult(JSONArray response){

		// check if it is not the end of available contact
		if (!(response.length() == 0)){

			// A JSONException on any element stops the loop; cards parsed before it stay in
			// listCards and are still shown.
			try {
			
				for (int i=0; i<response.length(); i++){

					JSONObject jsonObjectUserInformations = response.getJSONObject(i);

					Log.i("TAG", jsonObjectUserInformations.toString());

					// An element whose type is "partner" becomes a partner card; any other type
					// becomes a user card with different field names.
					if (jsonObjectUserInformations.getString("type").equals("partner")){

						CardMatchingPartner card = new CardMatchingPartner();
						card.setId(jsonObjectUserInformations.getInt("id"));
						card.setName(jsonObjectUserInformations.getString("name"));
						card.setPhone(jsonObjectUserInformations.getString("phone"));
						card.setEmail(jsonObjectUserInformations.getString("email"));
						card.setAddress(jsonObjectUserInformations.getString("address"));
						card.setDescription(jsonObjectUserInformations.getString("description"));
						card.setWebsite(jsonObjectUserInformations.getString("website"));
						// Distance arrives as a string and is parsed to a long, e.g. "12" becomes
						// 12.
						card.setDistance(Long.parseLong(jsonObjectUserInformations.getString("distance")));
						// A bannerPath of "x" gives Constant.url_host + "/images/partners/x.jpg";
						// the picture path is built the same way.
						card.setBannerPath(Constant.url_host+"/images/partners/"+jsonObjectUserInformations.getString("bannerPath")+".jpg");
						card.setImagePath(Constant.url_host+"/images/partners/"+jsonObjectUserInformations.getString("picturePath")+".jpg");

						
						listCards.add(card);


					} else {

						CardMatchingUser card = new CardMatchingUser();
						card.setId(jsonObjectUserInformations.getInt("userId"));
						// User cards carry the sportId of this search, which a later swipe posts
						// back with the user id.
						card.setSportId(sportId);
						card.setName(jsonObjectUserInformations.getString("firstname"));
						// banner and profilePicture are copied only when present and not a JSON
						// array; otherwise the card keeps its default for that field.
						if (jsonObjectUserInformations.has("banner") && !(jsonObjectUserInformations.get("banner") instanceof JSONArray)){
							card.setBanner(jsonObjectUserInformations.getString("banner"));
						}
						card.setAge(jsonObjectUserInformations.getInt("userAge"));
						card.setDistance(Long.parseLong(jsonObjectUserInformations.getString("distance")));
						if (jsonObjectUserInformations.has("facebookId")){
							card.setFacebookId(jsonObjectUserInformations.getString("facebookId"));
							Log.i(TAG, jsonObjectUserInformations.getString("facebookId"));
						}

						if (jsonObjectUserInformations.has("profilePicture") && !(jsonObjectUserInformations.get("profilePicture") instanceof JSONArray)){
							card.setProfilePicture(jsonObjectUserInformations.getString("profilePicture"));
						}



						// Each entry holds a characteristic object and a value object, each with
						// name and id, turned into a CharacteristicItem holding its
						// ValueCharacteristicItem.
						JSONArray user_characteristics = jsonObjectUserInformations.getJSONArray("user_characteristics");

						ArrayList<CharacteristicItem> listCharac = new ArrayList<CharacteristicItem>();

						for(int j = 0; j<user_characteristics.length(); j++){

							JSONObject  characteristic = user_characteristics.getJSONObject(j);

							CharacteristicItem characItem = new CharacteristicItem();
							characItem.setName(characteristic.getJSONObject("characteristic").getString("name"));
							characItem.setId(characteristic.getJSONObject("characteristic").getInt("id"));

							ValueCharacteristicItem characvalueitem = new ValueCharacteristicItem();
							characvalueitem.setName(characteristic.getJSONObject("value").getString("name"));

							characvalueitem.setId(characteristic.getJSONObject("value").getInt("id"));
							
							characItem.setValueUser(characvalueitem);

							listCharac.add(characItem);


						}

						
						card.setValues(listCharac);
						listCards.add(card);
						

					}

				}


			} catch (JSONException e) {
				e.printStackTrace();
				
			}
		}


		// The like and unlike buttons exit the top card through the same path as a swipe, so
		// onLeftCardExit and onRightCardExit fire either way.
		final SwipeFlingAdapterView flingContainer = (SwipeFlingAdapterView) convertView.findViewById(R.id.cards_container);

		button_unlike = (ImageButton) convertView.findViewById(R.id.button_unlike);
		button_unlike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flingContainer.getTopCardListener().selectLeft();
			}
		});

		button_like = (ImageButton) convertView.findViewById(R.id.button_like);
		button_like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flingContainer.getTopCardListener().selectRight();
			}
		});



		//Adapter | View
		final SimpleCardAdapter adapter = new SimpleCardAdapter(activity, listCards);
		// Each call attaches a new adapter and fling listener over the shared listCards, replacing
		// the previous ones.
		flingContainer.setAdapter(adapter);
		flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
			
			
			// View last styled by onScroll, picked afresh on each scroll.
			View lastItem = null;

			@Override
			public void removeFirstObjectInAdapter() {
				
				// The container reports a card leaving by asking for the head to go; the size
				// check keeps an empty list untouched.
				if (listCards.size() != 0){
					listCards.remove(0);
					adapter.notifyDataSetChanged();
				}


			}

			@Override
			public void onLeftCardExit(Object o) {

				//alert for first use of new APP
				SharedPreferences leftCardExit = activity.getSharedPreferences("leftCardExit", Context.MODE_PRIVATE);
				// The first left exit shows a non-cancellable explanation once; the "left" key is
				// then written with commit, so the dialog is not shown again while that preference
				// is kept.
				SharedPreferences.Editor keyValuesEditor = leftCardExit.edit();
				if (leftCardExit.getString("left",null) == null){

					new AlertDialog.Builder(activity)
							.setCancelable(false)
							.setIcon(R.drawable.ic_launcher)
							.setTitle(getString(R.string.nope_title))
							.setMessage(getString(R.string.nope))
							.setPositiveButton(getString(R.string.i_got_it), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})


							.show();

					keyValuesEditor.putString("left", "left");
					keyValuesEditor.commit();

				}
				

				// A left exit on a user posts status 0; a left exit on a partner sends nothing.
				if(o instanceof  CardMatchingUser){
					CardMatchingUser card = (CardMatchingUser) o;
					sendResultSwappingUser(card.getSportId(), card.getId(), 0);
				}
				


			}

			@Override
			public void onRightCardExit(Object o) {

				//alert for first use of new APP
				SharedPreferences rightCardExit = activity.getSharedPreferences("rightCardExit", Context.MODE_PRIVATE);
				// Same one-time explanation for right exits, keyed by "right" in its own
				// preference file.
				SharedPreferences.Editor keyValuesEditor = rightCardExit.edit();
				if (rightCardExit.getString("right",null) == null){

					new AlertDialog.Builder(activity)
							.setCancelable(false)
							.setTitle(getString(R.string.up_title))
							.setIcon(R.drawable.ic_launcher)
							.setMessage(getString(R.string.up))
							.setPositiveButton(getString(R.string.i_got_it), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})


							.show();

					keyValuesEditor.putString("right", "right");
					keyValuesEditor.commit();

				}


				// A right exit posts status 1 for a user; any other card is cast to
				// CardMatchingPartner and posted to the partner endpoint.
				if(o instanceof  CardMatchingUser){
					CardMatchingUser card = (CardMatchingUser) o;
					sendResultSwappingUser(card.getSportId(), card.getId(), 1);
				} else {
					CardMatchingPartner card = (CardMatchingPartner) o;
					sendResultSwappingPartner(card.getId(), 1);
				}



			}

			@Override
			public void onAdapterAboutToEmpty(int i) {

				//show search
				if (listCards.isEmpty()){
					relativeLayoutSearch.setVisibility(View.VISIBLE);
					relativeLayoutResult.setVisibility(View.GONE);
				}

			}

			@Override
			public void onScroll(float v) {

				// v of 0.42 gives 42, taking the up branch with alpha 0.42; v of -0.3 gives -30
				// and the down branch with alpha 0.3. v between -0.01 and 0 truncates to 0 and so
				// takes the up branch.
				int value = (int) (v * 100.0);

				Log.i("value",value + "/" + v);

				// With one card the styled view is child 0, otherwise child 1; that view must
				// contain overlay, up_button and down_button.
				if (listCards.size() == 1) {
					lastItem = flingContainer.getChildAt(0);
				} else {
					lastItem = flingContainer.getChildAt(1);
				}



				if (lastItem != null) {


					ImageView overlay = (ImageView) lastItem.findViewById(R.id.overlay);
					overlay.setVisibility(View.VISIBLE);

					if (value >= 0) {
						ImageView imageView = (ImageView) lastItem.findViewById(R.id.up_button);
						imageView.setVisibility(View.VISIBLE);

						imageView.setAlpha(v);
						overlay.setAlpha(v);
					}
					else {


						ImageView imageView = (ImageView) lastItem.findViewById(R.id.down_button);
						imageView.setVisibility(View.VISIBLE);

						imageView.setAlpha(-v);
						overlay.setAlpha(-v);
					}
				}
			}
		});
	

		// Makes the container draw from the freshly filled list.
		adapter.notifyDataSetChanged();


	}



	/**
	 * POSTs liked, sportId and status to Constant.addToBox with the access token in the query
	 * string; status comes from the fling listener as 1 for a right exit and 0 for a left one.
	 * Responses and failures are only logged, and the timeout is 10 seconds.
	 */
	public void sendResultSwappingUser(int sportId, int userId, int isLike) {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("liked", userId);
		params.put("sportId", sportId);
		params.put("status", isLike);

		Log.e("TaG", "Send ResultSwapping "+ sportId + " " + isLike + " " + userId);



		client.setTimeout(10000);
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				Log.i(TAG,"onSuccess search");
				Log.i(TAG, response + "");


			}





			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Log.i(TAG,"onFailure search");
				Log.i(TAG, response + "");

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {

				Log.i(TAG,"onFailure srting search");
				Log.i(TAG, result + "");
			}



		};

		String url = Constant.url_host + Constant.addToBox + "?access_token="
						+ Utils.getUserConnected(activity).getAccess_token();
		Log.i("tag", Constant.url_host + Constant.addToBox);
		client.post(url, params, responseHandler);
	}


	/**
	 * POSTs an empty body to Constant.addPartners with a 30 second timeout; responses and failures
	 * are only logged.
	 */
	public void sendResultSwappingPartner(int userId, int isLike){

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();


		client.setTimeout(30000);
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				Log.i(TAG,"onSuccess search");
				Log.i(TAG, response + "");

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Log.i(TAG,"onFailure search");
				Log.i(TAG, response + "");

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {

				Log.i(TAG,"onFailure srting search");
				Log.i(TAG, result + "");
			}



		};

		// String.replace swaps every "XX" in the path for the id, e.g. 42 turns ".../XX/..." into
		// ".../42/...".
		String url = Constant.url_host + Constant.addPartners.replace("XX",  userId + "") + "?access_token="
				+ Utils.getUserConnected(activity).getAccess_token();

		Log.i("tag", Constant.url_host + Constant.addPartners.replace("XX",  userId + "") + "");

		client.post(url, params, responseHandler);
	}


	@Override
	public void onLocationChanged(Location location) {


		// Called by registered updates and directly with last known fixes; the stored values feed
		// the GPS search path.
		latitude = location.getLatitude();
		longitude = location.getLongitude();


	}
	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {

		// The null check covers callbacks arriving before the views are bound; with the switch
		// already on, showGeolocChooser(false) keeps it on, so no switch listener fires, and only
		// hides the city field.
		if (switch_geoloc != null) {
			if (switch_geoloc.isChecked()) {
				showGeolocChooser(false);
			}
		}
	}


	//activate to disabled male or female
	public void unableDisableSex(boolean sex){

		// true toggles the man option, false the woman option: alpha exactly 1 becomes 0.15 with
		// grey text, and any other alpha becomes 1 with the primary dark colour.
		if (sex){

			if (imageView_man.getAlpha() == 1){
				imageView_man.setAlpha(0.15f);
				textview_checkbox_man.setTextColor(getResources().getColor(R.color.grey_border));

			} else {
				imageView_man.setAlpha(1f);
				textview_checkbox_man.setTextColor(getResources().getColor(R.color.color_primary_dark));
			}

		} else {

			if (imageView_woman.getAlpha() == 1){
				imageView_woman.setAlpha(0.15f);
				textview_checkbox_woman.setTextColor(getResources().getColor(R.color.grey_border));

			} else {
				imageView_woman.setAlpha(1f);
				textview_checkbox_woman.setTextColor(getResources().getColor(R.color.color_primary_dark));
			}
		}
	}


	//// Connexion to GOOGLE APIS - PLACE.API

	public AdapterView.OnItemClickListener mAutocompleteClickListener
			= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			/*
		     Retrieve the place ID of the selected item from the Adapter.
		      */
			final PlaceAutoCompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
			// The suggestion's place id is turned into a string for the Places lookup.
			final String placeId = String.valueOf(item.placeId);

		/*
		     Issue a request to the Places Geo Data API to retrieve a Place object with additional
		     details about the place.
		      */
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
			// The lookup is asynchronous; city coordinates change only when
			// mUpdatePlaceDetailsCallback succeeds, so a search tapped before that uses the
			// earlier values, or 0.0.
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
		}
	};

	/**
	 * Callback for results from a Places Geo Data API query that stores the coordinates of the
	 * first place result.
	 */
	public ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
			= new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			// A failed query releases the buffer and keeps the previous city coordinates.
			if (!places.getStatus().isSuccess()) {
				Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
				places.release();
				return;
			}
			// Selecting the first object buffer.
			final Place place = places.get(0);
			Log.i(TAG, "Place details long received: "+ place.getLatLng());
			// The first place's coordinates become the city position read by
			// prepareRequestForSearch; the buffer is released only after they are copied out.
			longitude_city = place.getLatLng().longitude;
			latitude_city = place.getLatLng().latitude;

			Log.i(TAG, "Place details received: " + place.getName());

			places.release();
		}
	};
}
