/*
 * Shows an animated logo, fetches a GCM token in the background, and then gates entry through a
 * two-step server exchange: a client-credentials token request, followed by a version check that
 * sends the stored token with the app's version name. A positive check, or any failed version
 * request, waits one second and then opens HomepageActivity when no user is stored, or
 * ResultActivity otherwise. A check answering success false shows a blocking update dialog
 * instead. A failed token request only logs, which leaves the splash on screen, and onRestart
 * repeats the whole check.
 */
package com.quavania.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.modele.CurrentUser;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

	CurrentUser user = null;
	Activity activity;
	protected SharedPreferences settingsClient;
	protected static String TAG = null;
	TextView appVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		TAG = getClass().getSimpleName();
		setContentView(R.layout.layout_splash_screen);

		appVersion = (TextView) findViewById(R.id.app_version);

		final ImageView logo = (ImageView) findViewById(R.id.logo_start);

		// The logo starts at five times its size and fully transparent, then scales to 1 and fades
		// in over 1200 ms, with the three animators played together.
		final ObjectAnimator scale_x_anim = ObjectAnimator.ofFloat(logo, "scaleX", 5.0F, 1.0F);
		
		scale_x_anim.setInterpolator(new AccelerateDecelerateInterpolator());
		scale_x_anim.setDuration(1200);

		final ObjectAnimator scale_y_anim = ObjectAnimator.ofFloat(logo, "scaleY", 5.0F, 1.0F);
		
		scale_y_anim.setInterpolator(new AccelerateDecelerateInterpolator());
		scale_y_anim.setDuration(1200);

		final ObjectAnimator alpha_anim = ObjectAnimator.ofFloat(logo, "alpha", 0.0F, 1.0F);
		
		alpha_anim.setInterpolator(new AccelerateDecelerateInterpolator());
		alpha_anim.setDuration(1200);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(scale_x_anim).with(scale_y_anim).with(alpha_anim);
		
		animatorSet.setStartDelay(0);
		animatorSet.start();
		
		// The GCM token fetch runs alongside the version check; nothing orders one before the
		// other.
		new bindGCMData().execute();
		
		// Mode 0 is Context.MODE_PRIVATE.
		settingsClient = getSharedPreferences("tokenClientData", 0);
		checkAppVersion();
	}

	/**
	 * The body is empty, so no state is written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	public void launchNextActivity() {
		// Recuperation de l'utilisateur deja enregistre
		user = Utils.getUserConnected(activity);
		
		// With no stored user, the homepage opens; otherwise the user_infos request is fired and
		// ResultActivity opens at once without waiting for it. finish keeps the splash off the
		// back stack.
		if (user == null) {
			Intent intent = new Intent(this, HomepageActivity.class);
			startActivity(intent);
			finish();
		} else {
			getUserInfo(user);
			Intent intent = new Intent(this, ResultActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void checkAppVersion(){
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// These client-credentials fields are reused by the version request, which adds appVersion
		// and access_token to the same params.
		params.put("grant_type", "client_credentials");
		params.put("client_id", Constant.client_id);
		params.put("client_secret", Constant.client_secret);
		
		client.setTimeout(20000);
		
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							
				Log.i(TAG, "onSuccess callAccessTokenClient");
				
				try {
					SharedPreferences.Editor editor = settingsClient.edit();
					editor.putString("access_token", response.getString("access_token"));
					
					Date date = new Date();
					// expires_in is in seconds and is turned into milliseconds; 3600 adds
					// 3,600,000 ms to now, and the result is stored as an epoch time in
					// milliseconds.
					date.setTime(date.getTime() + response.getLong("expires_in") * 1000);
					editor.putLong("time_expired_token", date.getTime());
					editor.putString("token_type", response.getString("token_type"));
					
					// commit writes synchronously, so the token read back a few lines later is the
					// one just saved.
					editor.commit();

					try {
				        String version =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
				        // Set appVersion
						params.put("appVersion", version);
						// Falls back to "no_token" when no token is stored.
						params.put("access_token", settingsClient.getString("access_token", "no_token"));
						client.setTimeout(20000);
						JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
								Log.i(TAG, "onSuccess JSONOBJECT get app version" + response);
								
								try {
									boolean success = response.getBoolean("success");
									// success false leaves no way forward: the dialog cannot be
									// cancelled, and its button opens the store listing through
									// the market scheme, falling back to the web store page when
									// no app handles that scheme.
									if(!success){
										new AlertDialog.Builder(activity)
										.setCancelable(false)
										.setIcon(R.drawable.ic_launcher)
										.setTitle(getString(R.string.update_app))
										.setMessage(getString(R.string.may_update_app))
										.setPositiveButton(getString(R.string.i_update), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

												String appPackageName = getPackageName();
												try {
												    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
												} catch (ActivityNotFoundException anfe) {
												    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
												}
												
											}
										}).show();
									}else{
										new LoadingNextActivity().execute();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
			                }

							// Both version-check failures still move on, so a network error does
							// not block entry.
							public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject response) {
								Log.i(TAG, "onFailure JSONOBJECT get app version" + response);
								new LoadingNextActivity().execute();
			                }
							public void onFailure(int statusCode, Header[] headers,String result, Throwable throwable) {
								Log.i(TAG, "onFailure throwable get app version");
								new LoadingNextActivity().execute();
							}
						};
						
						client.get(Constant.url_host+Constant.checkAppVersion, params, responseHandler);
				    } catch (PackageManager.NameNotFoundException e) {
				        // When the package name cannot be found, the error is logged and no
				        // navigation happens.
				        Log.e("tag", e.getMessage());
				    }
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
            }	
			
			// A failed token request only logs, so the version check never starts and the splash
			// stays until onRestart tries again.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				Log.i(TAG, "onFailure Json callAccessTokenClient");
				Log.i(TAG, ""+response);
			}

			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				Log.i(TAG, "onFailure callAccessTokenClient");
				Log.i(TAG, result);

			}
		};
		
		Log.i(TAG, "Launch callAccessTokenClient");
		
		client.get(Constant.url_host+Constant.oauth, params, responseHandler);
	}
	
	
	/**
	 * Sends the user's access token with a ten-second timeout; the handler overrides nothing, so
	 * the reply is not used.
	 */
	private void getUserInfo(final CurrentUser user) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// access token de l'utilisateur
		params.put("access_token", user.getAccess_token());

		client.setTimeout(10000);

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
		};
		client.get(Constant.url_host+Constant.user_infos, params, responseHandler);
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reruns the whole check when the screen comes back, for example after the user returns
		// from the store.
		checkAppVersion();
	}

	class LoadingNextActivity extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			new Thread();
			try {
				// The one-second wait runs on the background thread, and onPostExecute then
				// navigates on the main thread.
				Thread.sleep(1000); // 1 seconde d'attente pour poursuivre
			} catch (InterruptedException e) {
				e.printStackTrace();
			    }

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			launchNextActivity();
		}
	}
	
	class bindGCMData extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			
			InstanceID instanceID = InstanceID.getInstance(activity);
			try {
			    // Requests a token for the configured sender id and stores it through Utils as the
			    // device information with the type "android"; on IOException, nothing is stored.
			    String token = instanceID.getToken(Constant.gcm_sender_id, "GCM", null);
				
			    // Utilisé comme device ID dans ce projet
			    Utils.setDeviceInformations(activity, token, "android");
			    Log.i(TAG, "GCM Registration Token: " + token);
			} catch (IOException e) {
			    e.printStackTrace();
			}
			
			return null;
		}
	}
}
