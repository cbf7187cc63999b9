/*
 * Shows the connected user's sports as an animated list, marking each sport active or inactive.
 * onCreateView first reads the activity, preferences and user (initValues), then binds the views
 * and loads the cached sport list (initView). If the cache has items, updateListSports shows them
 * at once; otherwise callgetAllSports fetches them and calls updateListSports when the reply
 * arrives. listSports is shared by every step: the adapter is built over it, the fetch appends to
 * it, and onActivityResult changes one item's active flag in it before saving it back through
 * Utils.setUserSports.
 */
package com.quavania.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.quavania.R;
import com.quavania.adapter.SportItemAdapter;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.SportItem;
import com.quavania.utils.Constant;
import com.quavania.utils.QuavaNiaDialog;
import com.quavania.utils.QuavaNiaDialogDelegate;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportsScreen  extends Fragment implements QuavaNiaDialogDelegate{

	/**
	 * Static, so it is shared by all instances; it stays null until the first initValues call sets
	 * it.
	 */
	protected static String TAG = null;

	/**
	 * Request code that onActivityResult must match before it reads a sport id from the returned
	 * intent.
	 */
	final static int CREATE_CARD_REQUEST = 1;

	Activity activity ;
	View convertView ;
	protected SharedPreferences settingsUser;
	protected SharedPreferences settingsClient;
	RelativeLayout	relative_layout_sport_screen, relative_layout_preload, relative_layout_list;

	DynamicListView listview_sports;
	
	/**
	 * The same list object is handed to the adapter, so changing an item and then calling
	 * notifyDataSetChanged refreshes the row.
	 */
	private List<SportItem> listSports = new ArrayList<SportItem>();
	CurrentUser user;
	/**
	 * Set only by updateListSports; onActivityResult relies on it being built before a result
	 * arrives.
	 */
	SportItemAdapter sportListAdapter;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.convertView = inflater.inflate(R.layout.layout_sports_screen, container,false);
		// Must run before initView and the fetch, which use activity and user.
		initValues();
		initView();
		// initView has just replaced listSports with the cached list, so a non-empty cache skips
		// the network call.
		if(!listSports.isEmpty())
			updateListSports();
		else
			callgetAllSports();
		
		activity.invalidateOptionsMenu();
		return convertView;
	}


	//---- Initialisation des paramètres de bases ----
	public void initValues(){
		TAG = this.getClass().getSimpleName();
		activity = getActivity();
		settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
		settingsClient = activity.getSharedPreferences("tokenClientData", Context.MODE_PRIVATE);
		// Supplies the access token and id used to build the sports request.
		user = Utils.getUserConnected(activity);
	}

	
	private boolean needCheckSports() {
		return true;
	}
	
	//---- Iniatilisation des view ---//
	private void initView() {
		relative_layout_sport_screen = (RelativeLayout) convertView.findViewById(R.id.relative_layout_sport_screen);
		relative_layout_preload = (RelativeLayout) convertView.findViewById(R.id.relative_layout_preload);
		relative_layout_list = (RelativeLayout) convertView.findViewById(R.id.relative_layout_list);

		WebView webview = (WebView) convertView.findViewById(R.id.loader_search);
		listview_sports = (DynamicListView)convertView.findViewById(R.id.listview_sports);
		
		// Plays an animated GIF from the app assets as the loading indicator while the preload
		// layout is visible.
		webview.loadUrl("file:///android_asset/loader.gif");

		listSports = Utils.getUserSports(activity);
		// Falling back to an empty list keeps the isEmpty check in onCreateView from failing and
		// makes it start a fetch.
		if(listSports == null)
			listSports = new ArrayList<SportItem>();
			
		
	}

	/**
	 * Sends a GET to the sports endpoint for the user's id, with the access token as a parameter
	 * and a 10 second timeout. The handler runs later and appends to listSports rather than
	 * replacing it.
	 */
	private void callgetAllSports() {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("access_token", this.user.getAccess_token());
		client.setTimeout(10000); // délais en ms

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				Log.i(TAG, "onSuccess JSON ARRAY callgetAllSports");
				Log.i(TAG, response+"");
				
				// An empty JSON object skips parsing, but the list is still shown below.
				if(response.length() != 0){
					try {
						// Both arrays must exist; if either is missing, the JSONException is
						// caught and only the sports added before the failure are kept.
						JSONArray sports = response.getJSONArray("sports");
						JSONArray userSports = response.getJSONArray("user_sports");
						
						for(int i = 0; i< sports.length(); i++){
							JSONObject json_object_sport = sports.getJSONObject(i);
							SportItem sport = new SportItem();
							
							sport.setId(json_object_sport.getInt("id"));
							sport.setName(json_object_sport.getString("name"));
							// A sport counts as active when an entry of user_sports has its name.
							boolean active = false;
							// With |= every entry is checked; for sports [Tennis, Golf] and
							// user_sports [Golf], Tennis ends inactive and Golf active. Matching
							// is by name, not id.
							for(int j = 0; j < userSports.length(); j++){
								active |= userSports.getJSONObject(j).getString("name").equals(json_object_sport.getString("name"));
							}
							if(active){
								sport.setActive(true);
							}
							else{
								sport.setActive(false);
							}
							listSports.add(sport);
						}
						
						// Saving the merged list lets the next onCreateView show it from the cache
						// without a request.
						Utils.setUserSports(activity, listSports);	
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Outside the if, so the list layout is shown even when the reply was empty or
				// parsing failed.
				updateListSports();
				
			}

			// On failure the preload layout is hidden and the user is told that an error occurred.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String result, Throwable throwable) {
				Log.i(TAG, "onFailure callgetAllSports");
				Log.i(TAG, result);
				// Only the loader is hidden; the list layout keeps its previous visibility.
				relative_layout_preload.setVisibility(View.GONE);
				Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				Log.i(TAG, "onFailure Json callgetAllSports");
				Log.i(TAG, response+"");
				relative_layout_preload.setVisibility(View.GONE);
				Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
			}

		};
		Log.i(TAG, "Launch callGetAllSports");
		Log.i(TAG, Constant.url_host+Constant.api_sports+"/"+this.user.getId());
		client.get(Constant.url_host+Constant.api_sports+"/"+this.user.getId(), params, responseHandler);

	}

	

	/**
	 * Shows the list in place of the loader and builds a fresh adapter over listSports each time
	 * it is called.
	 */
	private void updateListSports() {
		
		// On swappe les layout
		relative_layout_list.setVisibility(View.VISIBLE);
		// INVISIBLE hides the loader but keeps its space in the layout, unlike GONE.
		relative_layout_preload.setVisibility(View.INVISIBLE);
		// The activity's resources, which stay reachable if the user has left this section.
		relative_layout_sport_screen.setBackgroundColor(activity.getResources().getColor(R.color.grey_light));
		
		sportListAdapter = new SportItemAdapter(activity, listSports, this);
		listview_sports.setAdapter(sportListAdapter);
		// The fade-in wrapper is given the list view before it replaces the plain adapter set just
		// above.
		AnimationAdapter animAdapter = new AlphaInAnimationAdapter(sportListAdapter);
		animAdapter.setAbsListView(listview_sports);
		listview_sports.setAdapter(animAdapter);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CREATE_CARD_REQUEST) {
			
			
			
			// Result 400 marks the sport inactive and 200 marks it active; any other code is
			// ignored. For example, 200 with id_sport 5 sets item 5 active, saves the list and
			// refreshes the rows.
			if(resultCode == 400){
				if(data.getExtras().containsKey("id_sport")){
					SportItem item = disableSportCallBack(data.getExtras().getInt("id_sport"));
					item.setActive(false);
					Utils.setUserSports(activity, listSports);	
					
					sportListAdapter.notifyDataSetChanged();
					
				}
				
			}
			else if (resultCode == 200) {
				if(data.getExtras().containsKey("id_sport")){
					SportItem item = disableSportCallBack(data.getExtras().getInt("id_sport"));
					item.setActive(true);
					Utils.setUserSports(activity, listSports);	
					
					sportListAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	// Callback Fragment
	public SportItem disableSportCallBack(int idItem) {

		// Linear search that returns the first item with the given id, or null when none has it;
		// callers set the flag themselves.
		for (SportItem item : listSports) {
			if (item.getId() == idItem) {
				return item;
			}
		}
		return null;

	}


	/**
	 * This fragment is passed to SportItemAdapter, but no dialog button (positive, negative or
	 * neutral) takes any action here.
	 */
	@Override
	public void onClickPositive(QuavaNiaDialog dialog) {
		
	}


	@Override
	public void onClickNegative(QuavaNiaDialog dialog) {
		
	}


	@Override
	public void onClickNeutral(QuavaNiaDialog dialog) {
		
	}

	

}
