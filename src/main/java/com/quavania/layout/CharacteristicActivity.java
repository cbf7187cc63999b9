/*
 * Shows the characteristics of one sport, lets the user pick a value for each, and sends the
 * choices to the server, then hands a result code back to the calling activity. onCreate reads the
 * sport from the intent, binds the views, and fetches the sport's characteristics with a GET; only
 * a JSON array response is parsed into CharacteristicItem objects and put in the list view, which
 * swaps the preload layout for the scroll view. The validate button reads each row's spinner or
 * radio group into a JSON array and posts it while a non-cancelable progress dialog is shown. A
 * success finishes with code 200; a failure, or leaving through back, home or the quit dialog,
 * finishes with 404 when the sport is active and 400 otherwise, each with "id_sport" in the result
 * intent.
 */
package com.quavania.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.adapter.CharacteristicItemAdapter;
import com.quavania.modele.CharacteristicItem;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.SportItem;
import com.quavania.modele.ValueCharacteristicItem;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacteristicActivity extends ActionBarActivity {

	/**
	 * Static, so it is shared by every instance; it stays null until initValue runs and then holds
	 * the simple class name.
	 */
	protected static String TAG = null;
	TextView textview_sport_name_caracteristic;
	ScrollView relative_layout_characteristic;
	RelativeLayout relative_layout_preload;
	Activity activity;
	ListView listview_characteristic;
	/**
	 * Replaced wholesale when the list loads; entry i must match list view position i, because
	 * getAllValuesFromListView reads both by the same index.
	 */
	ArrayList<CharacteristicItem> listCaracteristic = new ArrayList<CharacteristicItem>();
	CharacteristicItemAdapter listAdapter;
	SportItem sportitem;
	Button button_validate;
	/**
	 * Created only in sendCharacteristicValues; the post's response handlers dismiss it, so it
	 * exists by the time they run.
	 */
	ProgressDialog progressDialog;
	TextView textview_infos_carac;
	ImageView image_sport_caracteristic;
	/**
	 * Its id and access token are used by both server requests.
	 */
	CurrentUser user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_characteristic_activity);
		
		// The order matters: initValue sets sportitem and user, which the lines below and the GET
		// request read, and initView must find button_validate before bindAction gives it a
		// listener.
		initValue();
		initView();
		bindAction();
		
		// The sport name is used as a drawable resource name in this package; getIdentifier
		// returns 0 when no drawable has that name.
		image_sport_caracteristic.setImageResource(this.getResources().getIdentifier("com.quavania:drawable/"+sportitem.getName(), null, null));
		// Capitalizes only the first letter, so "tennis" shows as "Tennis"; an empty name would
		// make substring(0, 1) throw.
		textview_sport_name_caracteristic.setText(sportitem.getName().substring(0, 1).toUpperCase()+sportitem.getName().substring(1));
		
		getListCharacteristicForSport();
		initActionBar();

	}

	
	public void initValue() {
		TAG = this.getClass().getSimpleName();
		activity = this;
		user = Utils.getUserConnected(this);
		// The caller must pass the SportItem as a JSON string under the "sport" extra; getExtras
		// returns null when the intent carries no extras.
		String json = getIntent().getExtras().getString("sport");
		Gson gson = new Gson();
		sportitem = gson.fromJson(json, SportItem.class);
	}
	
	
	private void initActionBar()
	{
		ActionBar actionbar =  this.getSupportActionBar();
		
		actionbar.setTitle(R.string.caract_name);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the home (up) button is handled, and it opens the quit dialog instead of
	    // navigating; the superclass result is still returned.
	    switch (item.getItemId()) {
		    case android.R.id.home:
		        showPopUpQuit();
		        break;
	    } 
	    return super.onOptionsItemSelected(item);
	}
		
	private void bindAction(){
		
		button_validate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONArray jsonarray = getAllValuesFromListView();
				sendCharacteristicValues(jsonarray);
			}
		});
		
	}
	
	private JSONArray getAllValuesFromListView() {
		JSONArray  jsonarray = new JSONArray(); 
		
		// Loops over the list view's count and indexes listCaracteristic with the same i, so the
		// adapter must hold exactly the loaded items.
		for(int i=0; i < listview_characteristic.getCount(); i++){
			JSONObject jsonobject = new JSONObject();
			
			// getChildAt counts only the attached rows, from the first visible position; a row
			// that is not on screen is bound again from the adapter, as scrolling back to it would.
			View v = listview_characteristic.getChildAt(i - listview_characteristic.getFirstVisiblePosition());
			if (v == null)
				v = listview_characteristic.getAdapter().getView(i, null, listview_characteristic);
			CharacteristicItem item = listCaracteristic.get(i);
			RelativeLayout relative_layout_select = (RelativeLayout) v.findViewById(R.id.relative_layout_select);
			RelativeLayout relative_layout_checkbox = (RelativeLayout) v.findViewById(R.id.relative_layout_checkbox);
			try {
				// The visible layout tells which input the row uses; put replaces an existing key,
				// so if both layouts were visible the radio value would win, and with neither the
				// object has only "characteristic".
				if (relative_layout_select.getVisibility() == View.VISIBLE) {
					Spinner spin = (Spinner)v.findViewById(R.id.spinner_select);
					Log.e("Validate", "id de l'item selected "+findItemIdByName(spin.getSelectedItem().toString(), item));
					// The spinner holds capitalized value names, so the value id is found by
					// matching that text back against the item's values.
					jsonobject.put("value", findItemIdByName(spin.getSelectedItem().toString(), item));
					
				} 
				if (relative_layout_checkbox.getVisibility() == View.VISIBLE){
					RadioGroup radio_group_checkbox = (RadioGroup)v.findViewById(R.id.radio_group_checkbox);
					Log.e("Validate", "id de l'item radio "+radio_group_checkbox.getCheckedRadioButtonId());
					// The view id of the checked radio button is sent as the value;
					// getCheckedRadioButtonId gives -1 when none is checked.
					jsonobject.put("value", radio_group_checkbox.getCheckedRadioButtonId());
				}
				
				// Each row yields an object like {"value": 5, "characteristic": 3}; a
				// JSONException leaves that row out of the array.
				jsonobject.put("characteristic", item.getId());
				jsonarray.put(jsonobject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		
		return jsonarray;
	}
	
	
	private void sendCharacteristicValues(JSONArray jsonarray){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params;
		params = new RequestParams();
		params.put("userId",user.getId());
		params.put("sportId", sportitem.getId());
		params.put("characteristic_values", jsonarray);
		
		
		
		// The request is given up on after 10000 ms, which then reaches one of the failure
		// callbacks.
		client.setTimeout(10000);
		// Both success overloads act alike, whether the body is an array or an object: dismiss the
		// dialog, return 200 with the sport id, and finish.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
				Log.i(TAG, "onSuccess sendCharacteristic");
				Log.i(TAG,
						"" + response);
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				Intent intent = new Intent();
				intent.putExtra("id_sport", sportitem.getId());
				// The caller tells a saved sport (200) from an abandoned one (404 or 400) by this
				// code and reads "id_sport" from the intent.
				CharacteristicActivity.this.setResult(200,intent);
				
				activity.finish();
				
			
				
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.i(TAG, "onSuccess sendCharacteristic");
				Log.i(TAG,
						"" + response);
				
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				Intent intent = new Intent();
				intent.putExtra("id_sport", sportitem.getId());
				CharacteristicActivity.this.setResult(200,intent);
				
				activity.finish();
				
			}

				

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				Log.i(TAG, "onFailure Json sendCharacteristic");
				Log.i(TAG, "" + response);

				Intent intent = new Intent();
				intent.putExtra("id_sport", sportitem.getId());
				
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				// Same codes as the quit dialog, so a failed send looks to the caller like leaving
				// without saving.
				if (sportitem.isActive()){
					CharacteristicActivity.this.setResult(404,intent);
				}
				else{
					CharacteristicActivity.this.setResult(400,intent);
				}
					
				activity.finish(); 
					
				
					
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.i(TAG, "onFailure sendCharacteristic");
				Log.i(TAG,
						result);

				Intent intent = new Intent();
				intent.putExtra("id_sport", sportitem.getId());
				
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				if (sportitem.isActive()){
					CharacteristicActivity.this.setResult(404,intent);
				}
				else{
					CharacteristicActivity.this.setResult(400,intent);
				}
					
				activity.finish();
			}
		};
		Log.i(TAG, "Launch sendCharacteristic");
		
		
		// Shown before the post starts; setCancelable(false) keeps the user from dismissing it
		// with back, so the activity waits for one of the callbacks, which each dismiss it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(R.string.sending_informations) + " ...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		// The token travels in the query string, while userId, sportId and the values go in the
		// request parameters.
		String url = Constant.url_host + Constant.send_characteristic + "?access_token=" + user.getAccess_token();
		client.post(url, params, responseHandler);
		
	}
	
	
	
	private void initView() {
		textview_sport_name_caracteristic = (TextView) findViewById(R.id.sport_name_caracteristic);
		// Despite its name this is a ScrollView; updateListCharacteristics makes it visible and
		// hides the preload layout once the list arrives.
		relative_layout_characteristic = (ScrollView) findViewById(R.id.layout_characteristic);
		relative_layout_preload = (RelativeLayout) findViewById(R.id.relative_layout_preload);
		button_validate = (Button) findViewById(R.id.button_validate);
		listview_characteristic = (ListView) findViewById(R.id.listview_characteristic);
		textview_infos_carac = (TextView) findViewById(R.id.infos_carac);
		image_sport_caracteristic = (ImageView) findViewById(R.id.sport_caracteristic_icon);
	}

	
	
	private void getListCharacteristicForSport() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params;
		params = new RequestParams();
		
		client.setTimeout(10000);
		// Only an array response fills the list; the other callbacks just log, so after them the
		// preload layout stays on screen.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
				Log.i(TAG, "onSuccess getListCharacteristicForSport");
				Log.i(TAG,"" + response);
				listCaracteristic = parseReponseCharacteristic(response);
				updateListCharacteristics();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.i(TAG, "onSuccess getListCharacteristicForSport");
				Log.i(TAG,"" + response);
				

			}

				

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				Log.i(TAG, "onFailure Json getListCharacteristicForSport");
				Log.i(TAG, "" + response);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.i(TAG, "onFailure getListCharacteristicForSport");
				Log.i(TAG,
						result);

			}
		};
		Log.i(TAG, "Launch getListCharacteristicForSport");
		// The "idSport" placeholder in the path template is replaced by the sport's id, for
		// example id 12 gives a path holding 12 in its place.
		String url = Constant.url_host + 
				Constant.list_sport_characteristics.replace("idSport", sportitem.getId()+"") + 
				"?access_token=" + 
				user.getAccess_token();
		// the access token is left out of the log
		Log.i(TAG, "url: " + url.substring(0, url.lastIndexOf("?access_token=")));
		client.get(url,
				params, responseHandler);

	}
	
	
	/**
	 * Accepts two element shapes: a wrapper with "characteristic" and an optional "value" holding
	 * the user's saved choice, or a bare characteristic object. An element missing a required key
	 * throws, is logged and skipped, so the result can be shorter than the response.
	 */
	private ArrayList<CharacteristicItem> parseReponseCharacteristic(
			final JSONArray response) {
		
		ArrayList<CharacteristicItem> sportCharacteristics = new ArrayList<CharacteristicItem>();
		for (int i = 0; i < response.length(); i++) {
			try {
				CharacteristicItem characItem = new CharacteristicItem();
				if(response.getJSONObject(i).has("characteristic")){
					JSONObject itemCharacteristic = response.getJSONObject(i).getJSONObject("characteristic");
					characItem.setId(itemCharacteristic.getInt("id"));
					characItem.setName(itemCharacteristic.getString("name"));
					characItem.setType(itemCharacteristic.getString("type"));
					// A missing "values" array throws here and drops the whole characteristic, not
					// just its values.
					characItem.setValues(parseValuesCharacteristic(itemCharacteristic.getJSONArray("values")));
					if(response.getJSONObject(i).has("value")){
						JSONObject itemValue = response.getJSONObject(i).getJSONObject("value");
						ValueCharacteristicItem value = new  ValueCharacteristicItem();
						value.setId(itemValue.getInt("id"));
						value.setName(itemValue.getString("name"));
						characItem.setValueUser(value);
					}
				}
				else{
					JSONObject itemCharacteristic = response.getJSONObject(i);
					characItem.setId(itemCharacteristic.getInt("id"));
					characItem.setName(itemCharacteristic.getString("name"));
					characItem.setType(itemCharacteristic.getString("type"));
					characItem.setValues(parseValuesCharacteristic(itemCharacteristic.getJSONArray("values")));
				}
				

				
				
				sportCharacteristics.add(characItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return sportCharacteristics;
	}
	
	
	
	private ArrayList<ValueCharacteristicItem> parseValuesCharacteristic(
			final JSONArray values) {
		
		ArrayList<ValueCharacteristicItem> valuesList = new ArrayList<ValueCharacteristicItem>();
		// Each malformed value entry is skipped on its own, so the other values of the same
		// characteristic are kept.
		for (int i = 0; i < values.length(); i++) {
			try {
				
				JSONObject item = values.getJSONObject(i);
				
				ValueCharacteristicItem itemchar = new ValueCharacteristicItem();
				itemchar.setId(item.getInt("id"));
				itemchar.setName(item.getString("name"));
 
				valuesList.add(itemchar);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return valuesList;
	}
	

	private void updateListCharacteristics() {
		relative_layout_characteristic.setVisibility(View.VISIBLE);
		relative_layout_preload.setVisibility(View.INVISIBLE);
		// The list is handed to the adapter here, after parsing, so the adapter sees only the
		// completed list.
		listAdapter = new CharacteristicItemAdapter(activity,listCaracteristic, activity);
		listview_characteristic.setAdapter(listAdapter);
		
	}
	
	/**
	 * Capitalizes each value name the way the spinner shows it and returns the id of the first
	 * match, or 0 when none match; for example a value {id 5, name "debutant"} matches "Debutant"
	 * and gives 5. An empty value name would make substring throw.
	 */
	private int findItemIdByName(String name, CharacteristicItem item){
		int i = 0;
		for (ValueCharacteristicItem valueitem : item.getValues()){
			if ((valueitem.getName().substring(0, 1).toUpperCase()+valueitem.getName().substring(1)).equals(name)){
				i = valueitem.getId();
				break;
			}
		}
		return i;
	}
	
	
	@Override
	public void onBackPressed() {
		showPopUpQuit();
	}
	
	
	public void showPopUpQuit(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getResources().getString(R.string.quit_characteristic)).setCancelable(true).setIcon(R.drawable.ic_launcher)
			.setPositiveButton("Oui",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent intent = new Intent();
					intent.putExtra("id_sport", sportitem.getId());
						
					if (sportitem.isActive()){
						CharacteristicActivity.this.setResult(404,intent);
					}
					else{
						CharacteristicActivity.this.setResult(400,intent);
					}
						
					activity.finish();
				}
			  })
			.setNegativeButton("Non",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
 
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			alertDialog.show();
	}

}
