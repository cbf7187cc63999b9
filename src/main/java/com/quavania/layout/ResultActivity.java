/*
 * Hosts the signed-in user's main navigation drawer: init builds the account header and the
 * sections, and onCreate and onResume reload the stored user and start two background loads for
 * the profile photo and the banner. A local broadcast receiver is registered in onResume and
 * removed in onPause; while it is registered, it switches the messaging action to its notification
 * icon and raises a system notification. On create, the device registration id is posted to the
 * server, and any picture names in the reply are saved and trigger another image load. The options
 * menu is rebuilt whenever onResume or onRestart invalidates it, and its layout depends on the
 * current drawer section.
 */
package com.quavania.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavania.R;
import com.quavania.fragment.adapter.ConversationScreen;
import com.quavania.fragment.adapter.FavoriteScreen;
import com.quavania.fragment.adapter.PartnersScreen;
import com.quavania.fragment.adapter.ResultScreen;
import com.quavania.fragment.adapter.SportsScreen;
import com.quavania.gcm.GCMReceiver;
import com.quavania.modele.CurrentUser;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends MaterialNavigationDrawer {

	CurrentUser user;

	/**
	 * Stays null until init builds the header; onResume checks it before retitling, and both image
	 * loaders write into it when they finish.
	 */
	MaterialAccount account = null;

	/**
	 * Holds the last menu passed to onCreateOptionsMenu; the broadcast receiver does nothing while
	 * this is still null.
	 */
	Menu menu;

	/**
	 * Holds the most recently initialised instance, set in initValues; it is static so the static
	 * dialogReload can build a dialog without an instance.
	 */
	static Activity activity;

	/**
	 * Static so the search fragment survives across instances; init reuses it rather than building
	 * a new one when it is set and no longer added to an earlier, still living instance.
	 */
	static ResultScreen fragmentResultScreen;

	protected SharedPreferences settingsUser;

	protected SharedPreferences settingsClient;

	/**
	 * Set in initValues to the runtime class's simple name; it is null before that.
	 */
	protected static String TAG = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(getApplicationContext());

		initValues();

		// Runs after initValues because the request reads the static activity and logs with TAG.
		editPushDataToServer();
	}

	public void initValues() {
		TAG = getClass().getSimpleName();
		activity = this;
		user = Utils.getUserConnected(activity);
		settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
		settingsClient = activity.getSharedPreferences("tokenClientData", Context.MODE_PRIVATE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Invalidating forces onCreateOptionsMenu to run again, so the missing-fields item
		// reflects the user as stored now.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Forwards the result only when the visible section's fragment is a ResultScreen, and
		// caches that fragment in the static field; results that arrive while another section is
		// shown are dropped.
		if (getCurrentSection().getTargetFragment() instanceof ResultScreen) {
			fragmentResultScreen = (ResultScreen) getCurrentSection().getTargetFragment();
			fragmentResultScreen.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		supportInvalidateOptionsMenu();

		// Rereads the stored user on every resume, so the header text follows any change saved
		// while this screen was in the background.
		user = Utils.getUserConnected(activity);

		if (account != null && user != null) {
			account.setTitle(user.getFirstname());
			account.setSubTitle(user.getEmail());
		}

		new loadImageProfil().execute();
		new loadBanner().execute();

		// Pairs with the unregister in onPause, so push broadcasts only touch the menu while this
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver,
				GCMReceiver.BROADCAST_INTENT_FILTER);

	}

	/**
	 * Builds a dialog that cannot be cancelled on the last stored activity; its single button
	 * restarts the app at SplashScreen with the CLEAR_TOP and NEW_TASK flags.
	 */
	public static void dialogReload() {
		new AlertDialog.Builder(activity).setCancelable(false)
				.setTitle(activity.getString(R.string.oops_error)).setIcon(R.drawable.ic_launcher)
				.setMessage(activity.getString(R.string.reload_app_text))
				.setPositiveButton(activity.getString(R.string.reload_app), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(activity, SplashScreen.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(i);

					}
				}).show();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// findItem returns null when the inflated menu has no messaging item, which the inner
			// check covers; the notification itself is only raised when a non-null "message" extra
			// is present.
			if (menu != null) {
				MenuItem item = menu.findItem(R.id.action_messagerie);

				if (item != null) {
					item.setIcon(getResources().getDrawable(R.drawable.messagerie_action_notif));
				}

				try {
					if (intent.hasExtra("message") && intent.getStringExtra("message") != null
							&& !intent.getStringExtra("message").equals(null)) {

						GCMReceiver.generateNotification(activity, intent.getStringExtra("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Posts the registration id from Utils and the device type "android", with the stored user's
	 * access token in the query string; the call is asynchronous, so the handlers run later.
	 */
	private void editPushDataToServer() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("registrationId", Utils.getDeviceRegistrationId(activity));
		params.put("device", "android");

		// The timeout is given in milliseconds, so 10000 is ten seconds.
		client.setTimeout(10000);

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				Log.i(TAG, "Success updateRegistrationId");
				Log.i(TAG, response.toString());

				// Image profil
				if (response.has("profile_picture")) {
					// Each picture block is parsed on its own, so a malformed profile_picture does
					// not stop the banner name from being read.
					try {
						JSONObject pictureInfo = response.getJSONObject("profile_picture");
						user.setProfilPicture(pictureInfo.getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Image de banner
				if (response.has("banner")) {
					try {
						JSONObject pictureInfo = response.getJSONObject("banner");
						user.setBannerPicture(pictureInfo.getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Saves the updated picture names, then reloads the user from storage so the field
				// matches what was persisted before the profile image and banner are fetched again.
				Utils.setUserConnected(activity, user);
				user = Utils.getUserConnected(activity);
				new loadImageProfil().execute();
				new loadBanner().execute();

			}

			// Both failure callbacks only log; the user and the header images stay as they were.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

				Log.i(TAG, "onFailure Json updateRegistrationId");
				Log.i(TAG, "" + response);

			}

			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {

				Log.i(TAG, "onFailure get updateRegistrationId");
				Log.i(TAG, result);
			}
		};

		client.post(Constant.url_host + Constant.updateRegistrationId + "?access_token="
				+ Utils.getUserConnected(activity).getAccess_token(), params, responseHandler);
	}

	// Chargement image de profil
	public class loadImageProfil extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * Reads the user field when doInBackground runs, so it loads whatever picture name was
		 * stored last.
		 */
		public loadImageProfil() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			// Utils builds the URL from the stored picture name and the Facebook id, and
			// ImageLoader fetches it synchronously, which is allowed because this runs on the
			// background thread.
			String url = Utils.getUrlImageProfil(user.getProfilPicture(), user.getFacebookId());

			Bitmap image = ImageLoader.getInstance().loadImageSync(url);
			return image;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// A null bitmap, for example after a failed download, falls back to the bundled
			// default photo.
			if (bitmap != null) {
				account.setPhoto(bitmap);
			} else {
				account.setPhoto(R.drawable.defaut);
			}
		}
	}

	// Chargement du banner
	public class loadBanner extends AsyncTask<Void, Void, Bitmap> {

		public loadBanner() {
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap banner = null;
			// With no banner name, no request is made, and the null result selects the default
			// header background.
			if (user.getBannerPicture() != null) {
				// The stored name replaces the "XXX" placeholder in Constant.banner_url; for a
				// name "b1.jpg", every XXX becomes b1.jpg.
				banner = ImageLoader.getInstance().loadImageSync(Constant.banner_url.replace("XXX", user.getBannerPicture()));
			}
			return banner;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (bitmap != null) {
				account.setBackground(bitmap);
			} else {
				account.setBackground(R.drawable.left_drawer_background_header);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		ArrayList<String> list = Utils.checkUserInformationComplete(activity);

		// Compares the current section title with the literal "Recherche": that section gets
		// menu_messagerie and every other section gets menu_search. In both branches, the
		// missing-fields item is visible only when Utils reports at least one missing field.
		if (getCurrentSection().getTitle().equals("Recherche")) {
			getMenuInflater().inflate(R.menu.menu_messagerie, _menu);
			menu = _menu;

			if (list.size() != 0) {
				_menu.findItem(R.id.action_miss_fields_account).setVisible(true);
			} else {
				_menu.findItem(R.id.action_miss_fields_account).setVisible(false);
			}

		} else {
			getMenuInflater().inflate(R.menu.menu_search, _menu);
			menu = _menu;

			if (list.size() != 0) {
				_menu.findItem(R.id.action_miss_fields_account).setVisible(true);
			} else {
				_menu.findItem(R.id.action_miss_fields_account).setVisible(false);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_messagerie) {
			setFragment(new ConversationScreen(), getString(R.string.mail_box));
			// The indexes follow the order in which init adds the sections (search 0, sports 1,
			// mail box 2, partners 3, favorites 4), so reordering init changes which section these
			// actions select.
			MaterialSection section = getSectionList().get(2);
			setSection(section);
		} else if (id == R.id.action_search) {
			setFragment(new ResultScreen(), getString(R.string.search));
			MaterialSection section = getSectionList().get(0);
			setSection(section);
		} else {
			if (id == R.id.action_miss_fields_account) {

				// The list is checked again here because it may have changed since the menu was
				// built; an empty list shows no dialog.
				ArrayList<String> list = Utils.checkUserInformationComplete(activity);

				if (list.size() != 0) {

					View dialogview = LayoutInflater.from(this).inflate(R.layout.popup_missing_account, null);
					TextView textview_missing_fields = (TextView) dialogview.findViewById(R.id.missing_fields);

					String missing_fields = "";

					// Joins the field names as dash-prefixed lines; for ["Age", "City"] the text
					// becomes " - Age\n - City\n".
					for (String field : list) {
						missing_fields = missing_fields + " - " + field + "\n";
					}

					textview_missing_fields.setText(missing_fields);

					new AlertDialog.Builder(this)
							.setCancelable(true)
							.setTitle(getString(R.string.missing_informations))
							.setIcon(R.drawable.ic_launcher)
							.setView(dialogview)
							.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent i = new Intent(activity, MaterialProfilActivity.class);
									// The updateInformations extra is passed to the profile screen
									// along with the request to open it.
									i.putExtra("updateInformations", true);
									activity.startActivity(i);
								}
							}).show();
				}
			}

			// Every other item, the missing-fields item included, also goes to the superclass, and
			// its return value becomes the result.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Replaces back navigation with a confirmation dialog; "yes" logs out of Facebook,
		// ignoring any exception, and then ends the process with System.exit(0).
		new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(getString(R.string.confirmation)).setIcon(R.drawable.ic_launcher)
				.setMessage(getString(R.string.exit_application))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							LoginManager.getInstance().logOut();
						} catch (Exception e) {
						}

						System.exit(0);
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Reads the user with this rather than the static activity field, builds the header with the
	 * default photo and background, and starts both loaders to replace them.
	 */
	@Override
	public void init(Bundle savedInstanceState) {

		user = Utils.getUserConnected(this);

		account = new MaterialAccount(this.getResources(), user.getFirstname(), user.getEmail(),
				R.drawable.defaut, R.drawable.left_drawer_background_header);

		this.addAccount(account);

		// Chargement imageProfil
		new loadImageProfil().execute();

		// Chargement imageBanner
		new loadBanner().execute();

		enableToolbarElevation();
		disableLearningPattern();

		// Reuses the static search fragment if an earlier instance created it and has let it go.
		if (fragmentResultScreen == null || fragmentResultScreen.isAdded()) {
			// A new ResultScreen is made when none exists or when the cached one is still
			// attached, since one fragment instance cannot be added to a second activity.
			fragmentResultScreen = new ResultScreen();
		}

		this.addSection(newSection(getString(R.string.search), R.drawable.recherche,
				fragmentResultScreen));

		this.addSection(newSection(getString(R.string.sports), R.drawable.mes_sports,
				new SportsScreen()));

		this.addSection(newSection(getString(R.string.mail_box), R.drawable.messagerie,
				new ConversationScreen()));

		this.addSection(newSection(getString(R.string.my_partners), R.drawable.contacts,
				new PartnersScreen()));

		this.addSection(newSection(getString(R.string.favorite_partner), R.drawable.favorite_icon,
				new FavoriteScreen()));

		// This section and the contact section run a listener instead of showing a fragment; this
		// one opens the profile activity.
		this.addSection(newSection("Mon profil", R.drawable.profil, new MaterialSectionListener() {

			@Override
			public void onClick(MaterialSection section) {

				Intent i = new Intent(activity, MaterialProfilActivity.class);
				activity.startActivity(i);

			}
		}));

		this.addSubheader(getString(R.string.new_sports));

		this.addSection(newSection(getString(R.string.contact), R.drawable.contact, new MaterialSectionListener() {

			@Override
			public void onClick(MaterialSection section) {

				// Opens a chooser for an ACTION_SEND mail with a preset recipient and subject;
				// when no app can handle it, the ActivityNotFoundException is ignored.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("message/plain");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"contact@app-mail.example"});
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Proposition de suggestions/améliorations");

				try {
					startActivity(Intent.createChooser(i, "Contactez nous !"));
				} catch (ActivityNotFoundException ex) {
				}

			}
		}));

		// Clique sur la ligne de compte
		this.setAccountListener(new MaterialAccountListener() {

			@Override
			public void onAccountOpening(MaterialAccount account) {
				Intent i = new Intent(activity, MaterialProfilActivity.class);
				activity.startActivity(i);

			}

			@Override
			public void onChangeAccount(MaterialAccount newAccount) {
			}
		});

		// Intent extras choose the first section loaded: 2 for the mail box and 3 for partners;
		// when both extras are present, the partners call runs second.
		if (getIntent().hasExtra("goToMessagerie")) {
			this.setDefaultSectionLoaded(2);
		}

		if (getIntent().hasExtra("goToPartners")) {
			this.setDefaultSectionLoaded(3);
		}
	}
}
