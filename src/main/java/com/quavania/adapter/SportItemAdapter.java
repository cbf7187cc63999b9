/*
 * Shows a list of sports as rows with a logo, a name and a checkbox that marks whether the sport
 * is active. Ticking a box, or tapping the row of an active sport, turns the item into JSON and
 * opens CharacteristicActivity for a result. Unticking asks for confirmation in a dialog. On "Oui"
 * a removal request goes to the web service, and on "Non" the tick is restored. The sport list is
 * shared with the caller: this class changes the items' active flags and saves the whole list
 * through Utils.setUserSports after each dialog choice and after a failed removal. Checkbox
 * listeners are detached around each setChecked made from code, so that restoring a state never
 * opens the dialog or the activity again.
 */
package com.quavania.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.fragment.adapter.SportsScreen;
import com.quavania.layout.CharacteristicActivity;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.SportItem;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportItemAdapter extends BaseAdapter {
	/**
	 * Static, so all instances share it, and each constructor overwrites it with the class's
	 * simple name.
	 */
	protected static String TAG = null;
	private List<SportItem> listSports;
	private Context mContext;
	private Activity mActivity;
	CurrentUser user;
	protected SharedPreferences settingsUser;
	/**
	 * Stays null when the adapter is built with the Context/Activity constructor.
	 */
	SportsScreen sportsScreen;
	/**
	 * Request code passed with every launch of CharacteristicActivity, so the receiver of the
	 * result sees 1.
	 */
	static final int CREATE_CARD_REQUEST = 1;

	/**
	 * mContext is used for inflation and resource lookups, while mActivity is used for dialogs,
	 * preferences, the connected user and starting the activity.
	 */
	public SportItemAdapter(Context context, List<SportItem> cards,
			Activity activity) {
		super();
		this.mContext = context;
		this.listSports = cards;
		TAG = this.getClass().getSimpleName();
		this.mActivity = activity;
		settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
	}
	
	/**
	 * The same activity serves as both context and activity. The fragment passed here is the one
	 * that starts CharacteristicActivity.
	 */
	public SportItemAdapter(Activity context, List<SportItem> cards,
			SportsScreen sportsScreen) {
		super();
		this.mContext = context;
		this.listSports = cards;
		TAG = this.getClass().getSimpleName();
		this.mActivity = context;
		settingsUser = context.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
		this.sportsScreen = sportsScreen;
	}

	public int getCount() {
		return listSports.size();
	}

	public Object getItem(int pos) {
		return listSports.get(pos);
	}

	/**
	 * The position doubles as the id, so ids are not stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	public View getView(int pos, View convertView, ViewGroup parent) {
		final SportHolder mySportHolder;
		final SportItem sport_item = listSports.get(pos);

		Log.i(TAG, "Création de la vue pour le sport " + sport_item.getName());
		Log.i(TAG, "Le sport est actif " + sport_item.isActive());
		final SportHolder holder;
		// A new row is inflated only when there is no recycled view. The holder stored as the tag
		// lets later calls skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_sport_list, null);

			mySportHolder = new SportHolder();
			mySportHolder.layout_sport = (RelativeLayout) convertView
					.findViewById(R.id.layout_sport);
			mySportHolder.sport_name = (TextView) convertView
					.findViewById(R.id.sport_name);
			mySportHolder.checkbox_sport = (CheckBox) convertView
					.findViewById(R.id.checkbox_sport);
			mySportHolder.logo_sport = (ImageView) convertView
					.findViewById(R.id.logo_sport);
			convertView.setTag(mySportHolder);
		} else {
			mySportHolder = (SportHolder) convertView.getTag();
		}

		// Mettre l'image a la main
		int imgId = mContext.getResources().getIdentifier(
				"com.quavania:drawable/" + sport_item.getName(), null, null);
		Log.i(TAG, "" + imgId);
		mySportHolder.logo_sport.setImageResource(imgId);
		// Listener vide pour ne pas declencher d'action pendant setChecked
		mySportHolder.checkbox_sport.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
			}
			
		});
		// Verifier si le sport est actif
		if (sport_item.isActive()) {
			mySportHolder.checkbox_sport.setChecked(true);
		} else {
			mySportHolder.checkbox_sport.setChecked(false);
		}
		holder=mySportHolder;
		// The real listener is attached only after the checked state has been set. Ticking does
		// not change isActive here, while unticking leaves the flag to the dialog.
		mySportHolder.checkbox_sport
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						if (checked) {
							getListCharacteristicForSport(sport_item.getId(),
									sport_item);
						} else {
							showPopUpDesactiveSport(sport_item,holder);
						}
					}
				});

		mySportHolder.sport_name.setText(Utils.camelCaseString(sport_item
				.getName()));

		// A tap on the row of an inactive sport does nothing; such a sport is opened only by
		// ticking its box.
		mySportHolder.layout_sport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (sport_item.isActive()) {
					getListCharacteristicForSport(sport_item.getId(), sport_item);
				}
			}
		});

		return convertView;
	}

	/**
	 * The whole item is serialized with Gson into the "sport" extra, and the receiving activity
	 * must read it back from that key.
	 */
	public void getListCharacteristicForSport(int idItem, final SportItem sportitem) {
		Intent intent = new Intent(mActivity, CharacteristicActivity.class);
		Gson gson = new Gson();
		String json = gson.toJson(sportitem, SportItem.class);
		intent.putExtra("sport", json);
		// Started from the fragment with CREATE_CARD_REQUEST, so its onActivityResult receives the
		// result; sportsScreen is set only by the SportsScreen constructor, and with the other one
		// the activity starts it and receives the result.
		if (sportsScreen != null)
			sportsScreen.startActivityForResult(intent, CREATE_CARD_REQUEST);
		else
			mActivity.startActivityForResult(intent, CREATE_CARD_REQUEST);
	}

	/**
	 * Both buttons follow the same steps: detach the listener, set the checkbox, set the item's
	 * flag, reattach the tick/untick handler, then save the full list. "Oui" first starts the
	 * asynchronous removal, so the local state changes before the server answers.
	 */
	public void showPopUpDesactiveSport(final SportItem sportitem,final SportHolder mySportHolder) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mActivity);
		alertDialogBuilder
				.setMessage(mActivity.getResources().getString(
						R.string.unactive_sport))
				// Not cancelable, so the tick is only ever removed or restored by "Oui" or "Non".
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						unactiveSport(sportitem);
						// Without detaching, this setChecked would call the untick listener and
						// open the dialog again.
						mySportHolder.checkbox_sport.setOnCheckedChangeListener(null);
						mySportHolder.checkbox_sport.setChecked(false);
						sportitem.setActive(false);
						mySportHolder.checkbox_sport
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean checked) {
								if (checked) {
									getListCharacteristicForSport(sportitem.getId(),
											sportitem);
								} else {
									showPopUpDesactiveSport(sportitem,mySportHolder);
								}
							}
						});
						// Saves every item of the shared list, not only this one.
						Utils.setUserSports(mActivity,listSports);
						dialog.cancel();
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mySportHolder.checkbox_sport.setOnCheckedChangeListener(null);
						// Puts the tick back, because the user's untick already cleared it before
						// the dialog opened.
						mySportHolder.checkbox_sport.setChecked(true);
						sportitem.setActive(true);
						mySportHolder.checkbox_sport
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean checked) {
								if (checked) {
									getListCharacteristicForSport(sportitem.getId(),
											sportitem);
								} else {
									showPopUpDesactiveSport(sportitem,mySportHolder);
								}
							}
						});
						Utils.setUserSports(mActivity,listSports);
						dialog.cancel();
					}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Posts with empty params and a 10 s timeout, and sends the token in the query string. The
	 * user is read again from Utils on each call.
	 */
	private void unactiveSport(final SportItem sportitem) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		client.setTimeout(10000);
		user = Utils.getUserConnected(mActivity);

		// A failed call makes the sport active again locally, as it still is on the server.
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				Log.i(TAG, "onSuccess remove user sport ws");
				Log.i(TAG, "" + response);
			}

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "onSuccess remove user sport ws");
				Log.i(TAG, "" + response);
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				Log.i(TAG, "onFailure remove user sport ws");
				Log.i(TAG, "" + response);
				// Setting the flag back and calling notifyDataSetChanged rebinds the row through
				// getView, which ticks the box again.
				sportitem.setActive(true);
				Utils.setUserSports(mActivity, listSports);
				notifyDataSetChanged();
			}

			public void onFailure(int statusCode, Header[] headers,
					String result, Throwable throwable) {
				Log.i(TAG, "onFailure remove user sport ws");
				Log.i(TAG, "" + result);
				sportitem.setActive(true);
				Utils.setUserSports(mActivity, listSports);
				notifyDataSetChanged();
			}
		};

		// Appel du WS removeUserSport avec id sport et token user
		Log.i(TAG, "Launch remove user sport WS");
		// The "XX" placeholder in removeUserSport takes the sport id, so an id of 7 puts "7" in
		// its place before the host and the access_token query are added.
		String url = Constant.url_host
				+ Constant.removeUserSport.replace("XX",
						"" + sportitem.getId())
				+ "?access_token=" + user.getAccess_token();
		client.post(url, params, responseHandler);
	}

	/**
	 * Holds one row's views. It is kept as the row's tag and reused when the row is recycled.
	 */
	private class SportHolder {

		TextView sport_name;
		CheckBox checkbox_sport;
		RelativeLayout layout_sport;
		ImageView logo_sport;
	}

}
