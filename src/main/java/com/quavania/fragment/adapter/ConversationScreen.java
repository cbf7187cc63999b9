/*
 * Fragment that loads the user's conversations from the web service. It shows a loader first, then
 * either the list or a "no message" panel with a button that leads to the partners screen. Each
 * JSON item becomes a Conversation holding the sport, the other participant, the last message and
 * a display date. The other participant is chosen by comparing the "liked" user's id with the
 * connected user. A section header (today, this week, older) is inserted the first time each group
 * appears, in the order the server sends. The row list and the three header flags are fields
 * shared across loads, and onActivityResult resets them before reloading. The rows are shown
 * through ConversationAdapter wrapped in AlphaInAnimationAdapter.
 */
package com.quavania.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.quavania.R;
import com.quavania.adapter.ConversationAdapter;
import com.quavania.modele.Conversation;
import com.quavania.modele.CurrentUser;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationScreen extends Fragment {
	protected static String TAG = null;
	ConversationAdapter conversationAdapter;
	protected SharedPreferences settingsClient;
	protected SharedPreferences settingsUser;
	RelativeLayout relative_layout_preload, relative_layout_list,
			relative_layout_no_message;
	View convertView;
	DynamicListView listview_conversations;
	Button button_find_people;
	/**
	 * Static reference set in initValues. The response callback reads resources through it.
	 */
	static Fragment that;
	CurrentUser user;
	Activity activity;
	/**
	 * Each flag makes sure its header is added at most once per load. Only onActivityResult sets
	 * them back to false.
	 */
	private Boolean todayVisible = false;
	private Boolean thisWeekVisible = false;
	private Boolean olderVisible = false;

	/**
	 * Mixes Section headers and Conversation rows in display order. It is cleared at the start of
	 * every request.
	 */
	private List<ConversationAdapter.Row> conversationList = new ArrayList<ConversationAdapter.Row>();

	/**
	 * initValues must run first, because the request needs the user and the activity. initView
	 * must also run before the request, because its callbacks use the views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.layout_conversation_screen,
				container, false);
		initValues();
		initView();
		callgetAllUsersMessagerie();
		activity.invalidateOptionsMenu();
		return convertView;
	}

	private void initValues() {
		that = this;
		TAG = this.getClass().getSimpleName();
		activity = getActivity();
		settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
		settingsClient = activity.getSharedPreferences("tokenClientData", Context.MODE_PRIVATE);
		user = Utils.getUserConnected(activity);

	}

	/**
	 * Any result, whatever the request code, hides the list and the empty panel, shows the loader
	 * and reloads everything.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("OnActivityResult", "Call " + requestCode + " / " + resultCode
				+ " / " + data);
		relative_layout_list.setVisibility(View.GONE);
		relative_layout_no_message.setVisibility(View.GONE);
		relative_layout_preload.setVisibility(View.VISIBLE);
		todayVisible = false;
		thisWeekVisible = false;
		olderVisible = false;
		callgetAllUsersMessagerie();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initView() {
		relative_layout_preload = (RelativeLayout) convertView
				.findViewById(R.id.relative_layout_preload);
		relative_layout_list = (RelativeLayout) convertView
				.findViewById(R.id.relative_layout_list);
		listview_conversations = (DynamicListView) convertView
				.findViewById(R.id.listview_conversations);
		// The loader is an animated GIF from the assets, shown in a WebView.
		WebView webview = (WebView) convertView.findViewById(R.id.loader_search);
		relative_layout_no_message = (RelativeLayout) convertView
				.findViewById(R.id.layout_relative_no_message);
		button_find_people = (Button) convertView
				.findViewById(R.id.button_find_people);
		webview.loadUrl("file:///android_asset/loader.gif");
	}

	/**
	 * The access token goes as a query parameter of the GET through RequestParams.
	 */
	private void callgetAllUsersMessagerie() {
		conversationList.clear();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("access_token", user.getAccess_token());
		client.setTimeout(10000);
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				Log.i(TAG, "onSuccess JSONOBJECT callgetAllUsersMessagerie");
				Log.i(TAG, response + "");
				relative_layout_list.setVisibility(View.VISIBLE);
				relative_layout_preload.setVisibility(View.GONE);

				// An empty array shows the no-message panel. Its button moves the drawer to
				// PartnersScreen and selects the section at index 3 of the drawer's list.
				if (response.length() == 0) {
					relative_layout_list.setVisibility(View.GONE);
					relative_layout_no_message.setVisibility(View.VISIBLE);
					button_find_people.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							((MaterialNavigationDrawer) activity).setFragment(
									new PartnersScreen(),
									getString(R.string.my_partners));
							MaterialSection section = ((MaterialNavigationDrawer) activity)
									.getSectionList().get(3);
							((MaterialNavigationDrawer) activity)
									.setSection(section);

						}
					});
				} else {
					try {
						// Parcours de la réponse
						for (int i = 0; i < response.length(); i++) {
							JSONObject jsonobjectitem = response
									.getJSONObject(i);
							Conversation conversation = new Conversation();
							conversation.setSportId(jsonobjectitem.getJSONObject("sport").getInt("id"));
							String sportName = jsonobjectitem.getJSONObject("sport").getString("name");
							// Capitalises only the first letter, so "tennis" becomes "Tennis".
							sportName = sportName.substring(0, 1).toUpperCase() + sportName.substring(1);
							conversation.setSportName(sportName);
							conversation.setId(jsonobjectitem.getInt("id"));
							// Resources and strings from the fragment are used below, so all the
							// user and date fields are set only while the fragment is attached.
							// Otherwise the conversation is added with just its sport and id.
							if(isAdded()) {
								try {
									// A missing lastMessage throws JSONException, which the inner
									// catch handles. The date and header are then skipped, but the
									// participant fields below are still parsed.
									conversation.setLastMessage(jsonobjectitem.getJSONObject("lastMessage").getString("content"));
									conversation.setLastMessageTimestamp(jsonobjectitem.getJSONObject("lastMessage").getString("sent_at"));
									
									// sent_at is in seconds, so it is multiplied by 1000 for
									// milliseconds; a sent_at of 60 becomes 60000 ms.
									String lastMessageDate = getDate(Long.parseLong(conversation.getLastMessageTimestamp()) * 1000);
									// Both strings share the yyyy-MM-dd prefix, so substrings
									// [0,4), [5,7) and [8,10) give year, month and day.
									SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String today = dateFormat.format(new Date());
									// On récupère le jour
									int yearLastMessage = Integer.parseInt(lastMessageDate.substring(0, 4));
									int monthLastMessage = Integer.parseInt(lastMessageDate.substring(5, 7));
									int dayLastMessage = Integer.parseInt(lastMessageDate.substring(8, 10));	
									int year = Integer.parseInt(today.substring(0, 4));
									int month = Integer.parseInt(today.substring(5, 7));
									int day = Integer.parseInt(today.substring(8, 10));	
		
									Calendar c = Calendar.getInstance();
									c.setTimeInMillis(Long.parseLong(conversation.getLastMessageTimestamp())*1000);
									Calendar todayCalendar = Calendar.getInstance();
									todayCalendar.setTimeInMillis(System.currentTimeMillis());
									
									// Only days of the year are compared. With today on day 100, a
									// message on day 95 gives diff1 = 5, and one on day 102 gives
									// diff2 = 2; both land in "this week".
									int diff1 = todayCalendar.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
									int diff2 = c.get(Calendar.DAY_OF_YEAR) - todayCalendar.get(Calendar.DAY_OF_YEAR);
									//aujourd'hui
									if(day == dayLastMessage && month == monthLastMessage && year == yearLastMessage) {
										if(!todayVisible) {
											todayVisible = true;
											conversationList.add(new ConversationAdapter.Section(that.getResources().getString(R.string.today)));
										}
										//Formatage de l'heure
										String s = c.get(Calendar.AM_PM) == 0 ? "AM" : "PM"; 
										// Twelve o'clock is HOUR 0; minutes take two digits, e.g. "12:05 PM".
										conversation.setDateToShow((c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))+":"+String.format("%02d", c.get(Calendar.MINUTE))+" "+ s);
									} //cette semaine
									else if((diff1 > 0 && diff1 <= 7)
											|| ((diff2 > 0 && diff2 <= 7))){
										if(!thisWeekVisible) {
											thisWeekVisible = true;
											conversationList.add(new ConversationAdapter.Section(that.getResources().getString(R.string.this_week)));
										}
										// Shows the short weekday name in French.
										conversation.setDateToShow(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.FRENCH));
									}
									else { //une plus vieille eu quand merme une semaine
										if(!olderVisible) {
											olderVisible = true;
											conversationList.add(new ConversationAdapter.Section(that.getResources().getString(R.string.older)));
										}
										// Older messages show dd/MM/yyyy with padded day and
										// month, so day 5 of month 3 gives "05/03/" followed by
										// the year.
										String day2 ="";
										if(c.get(Calendar.DAY_OF_MONTH) < 10) {
											day2 = "0"+c.get(Calendar.DAY_OF_MONTH);
										}
										else {
											day2 = ""+c.get(Calendar.DAY_OF_MONTH);
										}
										String month2 ="";
										if((c.get(Calendar.MONTH) + 1) < 10) {
											month2 = "0"+(c.get(Calendar.MONTH) + 1);
										}
										else {
											month2 = ""+(c.get(Calendar.MONTH) + 1);
										}
										conversation.setDateToShow(day2+"/"+month2+"/"+c.get(Calendar.YEAR));
									}
								} catch (JSONException e) {
									Log.i(TAG, "No value for last Message");
								}
							
								// Comparaison de l'utilisateur
								if (jsonobjectitem.getJSONObject("liked").getInt(
										"id") == user.getId()) {
									conversation.setUserId(jsonobjectitem.getJSONObject("liker")
											.getInt("id"));
									// Name shown as capitalised first name plus last initial, e.g.
									// "marie dupont" becomes "Marie D."; an empty last name gives
									// the first name alone.
									String lastName = jsonobjectitem.getJSONObject("liker")
											.getString("lastName");
									conversation
										.setUsername(Utils.camelCaseString(jsonobjectitem
												.getJSONObject("liker")
												.getString("firstName"))
												+ (lastName.isEmpty() ? "" : " "
												+ lastName.substring(0,1).toUpperCase()
												+ "."));
									
									// The picture is stored only when the key exists and its value
									// is not a JSON array; the same rule applies to facebookId.
									if (jsonobjectitem.has("likerProfilePicture")
											&& !(jsonobjectitem
													.get("likerProfilePicture") instanceof JSONArray)) {
										conversation
										.setProfilePicture(jsonobjectitem
												.getString("likerProfilePicture"));
									}
									if (jsonobjectitem.getJSONObject("liker").has(
											"facebookId")
											&& !(jsonobjectitem.getJSONObject("liker").get(
													"facebookId") instanceof JSONArray)) {
										conversation
										.setFacebookId(jsonobjectitem
												.getJSONObject("liker").getString(
														"facebookId"));
									}
								} else {
									conversation.setUserId(jsonobjectitem.getJSONObject("liked")
											.getInt("id"));
									if (jsonobjectitem.has("likedProfilePicture")
											&& !(jsonobjectitem
													.get("likedProfilePicture") instanceof JSONArray)) {
										conversation
										.setProfilePicture(jsonobjectitem
												.getString("likedProfilePicture"));
									}
									if (jsonobjectitem.getJSONObject("liked").has(
											"facebookId")
											&& !(jsonobjectitem.getJSONObject("liked").get(
													"facebookId") instanceof JSONArray)) {
										conversation
										.setFacebookId(jsonobjectitem
												.getJSONObject("liked").getString(
														"facebookId"));
									}
									String lastName = jsonobjectitem.getJSONObject("liked")
											.getString("lastName");
									conversation
									.setUsername(Utils.camelCaseString(jsonobjectitem
											.getJSONObject("liked").getString(
													"firstName"))
											+ (lastName.isEmpty() ? "" : " "
											+ lastName.substring(0,1).toUpperCase()
											+ "."));

								}
							}
							Log.i("Conversation ", conversation.toString());
							conversationList.add(conversation);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					updateListConversations();
				}
			}

			// Both failure handlers hide the loader and say that an error occurred.
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject response) {
				Log.i(TAG, "onFailure Json callgetAllSports");
				Log.i(TAG, "" + response);
				relative_layout_preload.setVisibility(View.GONE);
				Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
			}

			public void onFailure(int statusCode, Header[] headers,
					String result, Throwable throwable) {
				Log.i(TAG, "onFailure callgetAllSports");
				Log.i(TAG, result);
				relative_layout_preload.setVisibility(View.GONE);
				Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
			}
		};

		client.get(
				Constant.url_host + Constant.getUserConversations, params,
				responseHandler);
	}

	/**
	 * Formats milliseconds as "yyyy-MM-dd HH:mm:ss" from a calendar with the French locale. Only
	 * its date prefix is read.
	 */
	private String getDate(long time) {
	    Calendar cal = Calendar.getInstance(Locale.FRANCE);
	    cal.setTimeInMillis(time);
	    String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
	    return date;
	}
	
	/**
	 * The adapter is set twice, first the plain one and then the animation wrapper bound to the
	 * same list view, so the wrapper is the one that stays. This fragment is passed to
	 * ConversationAdapter.
	 */
	private void updateListConversations() {
		relative_layout_list.setVisibility(View.VISIBLE);
		relative_layout_preload.setVisibility(View.INVISIBLE);
		conversationAdapter = new ConversationAdapter(activity,
				conversationList,this);
		listview_conversations.setAdapter(conversationAdapter);	
		AnimationAdapter animAdapter = new AlphaInAnimationAdapter(
				conversationAdapter);
		animAdapter.setAbsListView(listview_conversations);
		listview_conversations.setAdapter(animAdapter);
	
	}

}
