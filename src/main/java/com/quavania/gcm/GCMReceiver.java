/*
 * Handles an incoming push broadcast whose "message" extra holds a JSON payload. When the app's
 * process is in the foreground, the message is re-sent as a local broadcast under
 * ACTION_PUSH_RECEIVED, so in-app components registered with BROADCAST_INTENT_FILTER can react.
 * Otherwise generateNotification parses it. "custom" messages, for a user whose chat notification
 * setting is 1, get a notification that opens SplashScreen. For other messages with a connected
 * user, the sender's profile is fetched first, then a notification opens MessagerieActivity with
 * that sender as a serialized Partner. Both notifications use id 1, so a new one replaces the one
 * before it.
 */
package com.quavania.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.layout.MessagerieActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.layout.SplashScreen;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Partner;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver{

	private static final String TAG = "GCM Receiver";

	private static final String ACTION_PUSH_RECEIVED = "com.spormeup.action.pushReceived";
	/**
	 * Public so other components can register a LocalBroadcastManager receiver for the forwarded
	 * pushes.
	 */
	public static final IntentFilter BROADCAST_INTENT_FILTER = new IntentFilter(ACTION_PUSH_RECEIVED);

	@Override
	public void onReceive(Context context, Intent intent) {
		// Null when the incoming intent has no "message" extra.
		String content = intent.getExtras().getString("message");
        // The app's own process says whether it is in the foreground; the running tasks no longer
        // tell, since only the app's own tasks are listed.
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        // Fills appProcess with this process's own state, including its importance.
        ActivityManager.getMyMemoryState(appProcess);
        
		// Si app au premier plan
        if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
			// In the foreground no notification is built; the raw message goes to in-app listeners
			// instead.
			Intent i = new Intent(ACTION_PUSH_RECEIVED);
			i.putExtra("message", intent.getExtras().getString("message"));
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
        	
        // Si app en arriere plan
        else{
        	// Catches JSON errors thrown by generateNotification, so a malformed payload is only
        	// logged.
        	try{
        		// A missing or empty message produces no notification.
        		if(content != null  && ! content.equals(""))
    				GCMReceiver.generateNotification(context, content);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
		

	}

	/**
	 * The message must be JSON with "content" and "type"; if either is missing, a JSONException
	 * reaches the caller before anything is shown.
	 */
	public static void generateNotification(final Context context, String message) throws JSONException {
		final JSONObject jsonMessage = new JSONObject(message);
		final String content = jsonMessage.getString("content");
		
		// With no connected user neither branch runs and nothing is shown.
		CurrentUser user = Utils.getUserConnected(context);
		
		// TODO Mettre un switch ici si d'autres types de notifications sont définis
		if (jsonMessage.getString("type").equals("custom") && user != null && user.getNotifications()!=null && user.getNotifications().getChatNotification()==1){
			
			// Reached only for type "custom" when the user's chat notification setting equals 1;
			// the title comes from the payload's "title".
			NotificationCompat.Builder mBuilder = null;
			try {
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				int notificationIcon = R.drawable.ic_notif; 
				int notificationIconSmall = R.drawable.small_icon; 
				mBuilder = new NotificationCompat.Builder(context)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationIcon))
				.setSmallIcon(notificationIconSmall)
				.setContentTitle(jsonMessage.getString("title"))
				.setAutoCancel(true)
				.setVibrate(new long[] { 0, 300, 300, 1000})
				.setLights(Color.BLUE, 3000, 3000)
				.setSound(alarmSound).setContentText(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Tapping this notification opens SplashScreen.
			Intent resultIntent = new Intent(context, SplashScreen.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Builds a back stack from ResultActivity's declared parent activities, with the
			// target intent on top, so Back moves through those parents.
			stackBuilder.addParentStack(ResultActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent with that
			// code and replaces its extras.
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			mBuilder.setDefaults(16);
			// The fixed id 1 replaces any notification already posted by this code.
			mNotificationManager.notify(1, mBuilder.build());
		}
		
		// API CALL TO GET USER DATA
		else if(user != null){
			
			// Covers every other type, and "custom" when chat notifications are off: it fetches
			// the profile of the sender named in "from" before notifying.
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("access_token", user.getAccess_token());
			client.setTimeout(10000); // Delais en ms

			JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {

					Log.i(TAG, "onSuccess JSON ARRAY callgetAllUsersMessagerie");
					Log.i(TAG, response+"");

					// An empty profile reply produces no notification.
					if(response.length() != 0){
						NotificationCompat.Builder mBuilder = null;
						try {
							Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							int notificationIcon = R.drawable.ic_notif; 
							int notificationIconSmall = R.drawable.small_icon; 
							// The title joins the formatted first name with the upper-cased first
							// letter of the last name plus a period; last_name "dupont" adds "
							// D.", and an empty last name adds nothing.
							mBuilder = new NotificationCompat.Builder(context)
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationIcon))
							.setSmallIcon(notificationIconSmall)
							.setContentTitle("Nouveau message de "+Utils.camelCaseString(response.getString("first_name"))+(response.getString("last_name").isEmpty() ? "" : " "+response.getString("last_name").substring(0,1).toUpperCase()+"."))
							.setAutoCancel(true)
							.setVibrate(new long[] { 0, 300, 300, 1000})
							.setLights(Color.BLUE, 3000, 3000)
							.setSound(alarmSound).setContentText(content);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent resultIntent = new Intent(context, MessagerieActivity.class);
						// Links the conversation: sport id from idSport, box id from idBox, and
						// the sender's user id from the reply. The profile picture name is used
						// when present and not null; otherwise facebook_id is used when present.
						Partner partner = new Partner();

						try {
							partner.setSportId(jsonMessage.getInt("idSport"));
							partner.setId(jsonMessage.getInt("idBox"));
							partner.setUsername(Utils.camelCaseString(response.getString("first_name"))+(response.getString("last_name").isEmpty() ? "" : " "+response.getString("last_name").substring(0,1).toUpperCase()+"."));
							partner.setUserId(response.getInt("id"));
							if(response.has("profile_picture") && !response.isNull("profile_picture"))
								partner.setProfilePicture(response.getJSONObject("profile_picture").getString("name"));
							else if(response.has("facebook_id"))
								partner.setFacebookId(response.getString("facebook_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Gson gson = new Gson();
						String json = gson.toJson(partner, Partner.class);
						// MessagerieActivity receives the Partner as Gson JSON in "user", plus a
						// fromNotif flag.
						resultIntent.putExtra("user",  json);
						resultIntent.putExtra("fromNotif",  true);
						
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
						stackBuilder.addParentStack(ResultActivity.class);
						stackBuilder.addNextIntent(resultIntent);
						PendingIntent resultPendingIntent =
								stackBuilder.getPendingIntent(
										0,
										PendingIntent.FLAG_UPDATE_CURRENT
										);
						mBuilder.setContentIntent(resultPendingIntent);
						NotificationManager mNotificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						mBuilder.setDefaults(16);
						mNotificationManager.notify(1, mBuilder.build());
					}
				}

				// Request failures are only logged and no notification is shown.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String result, Throwable throwable) {
					Log.i(TAG, "onFailure getUserInfo");
					Log.i(TAG, result+"");
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject response) {
					Log.i(TAG, "onFailure Json getUserInfo");
					Log.i(TAG, response+"");
				}

			};
			// "from" replaces the XX placeholder in the user-info path; if it is missing, the
			// JSONException leaves before any request is sent.
			Log.i(TAG, "Launch getUserInfo"+"+URL : "+Constant.url_host+Constant.getUserInfos.replace("XX", jsonMessage.getString("from")));
			client.get(Constant.url_host+Constant.getUserInfos.replace("XX", jsonMessage.getString("from")), params, responseHandler);
		}
	}

}
