/*
 * Runs the email sign-in screen and the sign-in sequence it shares with other screens. A click
 * checks the fields locally; the static login then sends a password-grant GET. On success, its
 * access_token goes to getUserInfos, and parseUser turns that JSON answer into a CurrentUser. The
 * user is stored through Utils.setUserConnected, and ResultActivity replaces the whole task. login
 * and getUserInfos are static and take the Activity as a parameter, so RegisterActivity can reuse
 * them; every message and the final finish act on that Activity.
 */
package com.quavania.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Geoloc;
import com.quavania.modele.UserNotifications;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with email and password: password grant on the oauth path, then the user's
 * informations, stored as the connected user before the main screen opens.
 */
public class LoginActivity extends AppCompatActivity {

    protected static String TAG = "LoginActivity";
    Activity activity;
    EditText edit_text_email, edit_text_password;
    Button button_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_activity);
        activity = this;
        initView();

        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is sent as typed, so spaces in a password
                // count.
                String email = edit_text_email.getText().toString().trim();
                String password = edit_text_password.getText().toString();
                // Emptiness is checked first, so an empty email gets the empty-field message
                // rather than the invalid-email one.
                if (email.length() == 0 || password.length() == 0) {
                    Toast.makeText(activity, getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
                } else if (!Utils.isValidEmail(email)) {
                    Toast.makeText(activity, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                } else {
                    login(activity, email, password);
                }
            }
        });
    }

    private void initView() {
        edit_text_email = (EditText) findViewById(R.id.edit_text_email);
        edit_text_password = (EditText) findViewById(R.id.edit_text_password);
        button_login = (Button) findViewById(R.id.button_login);
    }

    /**
     * Asks a user token for these credentials, then loads the user; a refused grant shows a
     * message and the caller stays on its screen.
     */
    public static void login(final Activity activity, String email, String password) {
        // Each request uses a fresh client, and the 10000 ms timeout applies only to that client.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("grant_type", "password");
        params.put("client_id", Constant.client_id);
        params.put("client_secret", Constant.client_secret);
        params.put("username", email);
        // The password is sent only in the form Utils.encodePassword gives it. RegisterActivity
        // hands the raw password to this method, so both screens encode it the same way.
        params.put("password", Utils.encodePassword(password));
        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "onSuccess password grant");
                try {
                    // If the answer has no access_token, a JSONException is thrown. It is only
                    // printed, so no message appears and the user stays on the screen.
                    getUserInfos(activity, response.getString("access_token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "onFailure password grant " + response);
                Toast.makeText(activity, activity.getString(R.string.wrong_credentials), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "onFailure password grant " + result);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        };
        client.get(Constant.url_host + Constant.oauth, params, responseHandler);
    }

    /**
     * Sends the token as a query parameter. Only a user that parses completely leads on to
     * ResultActivity.
     */
    private static void getUserInfos(final Activity activity, final String token) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "onSuccess user_infos " + response);
                try {
                    // The user is stored before navigating. A JSONException from parseUser skips
                    // both the storing and the navigation and shows the generic error.
                    Utils.setUserConnected(activity, parseUser(response, token));
                    Intent intent = new Intent(activity, ResultActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity of the task,
                    // including the sign-in or register screen beneath, so Back cannot return to
                    // them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    // Finishes whichever activity was passed in, which is RegisterActivity when
                    // the call comes from there.
                    activity.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "onFailure user_infos " + response);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "onFailure user_infos " + result);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        };
        client.get(Constant.url_host + Constant.user_infos, params, responseHandler);
    }

    /**
     * Missing pictures are kept as "" so the missing-fields check reports them; the location and
     * the notification flags are always set.
     */
    static CurrentUser parseUser(JSONObject response, String token) throws JSONException {
        CurrentUser user = new CurrentUser();
        user.setAccess_token(token);
        // Each getX call throws JSONException when its key is missing or has the wrong type, so a
        // missing id, name, email, age, gender, location field or notifications object fails the
        // whole parse.
        user.setId(response.getInt("id"));
        user.setFirstname(response.getString("first_name"));
        user.setLastname(response.getString("last_name"));
        user.setEmail(response.getString("email"));
        user.setAge(response.getString("age"));
        user.setGender(response.getString("gender"));
        // has is also true for an explicit null value, and getJSONObject then throws; only a key
        // that is fully absent falls back to the empty name.
        user.setProfilPicture(response.has("profile_picture") ? response.getJSONObject("profile_picture").getString("name") : "");
        user.setBannerPicture(response.has("banner") ? response.getJSONObject("banner").getString("name") : "");

        Geoloc geoloc = new Geoloc();
        geoloc.setLatitude(response.getDouble("latitude"));
        geoloc.setLongitude(response.getDouble("longitude"));
        geoloc.setUser_geoloc(response.getBoolean("user_geoloc"));
        // optString returns an empty string when city is absent, so city is the only optional
        // location value.
        geoloc.setName(response.optString("city"));
        user.setGeolocalisaton(geoloc);

        JSONObject flags = response.getJSONObject("notifications");
        UserNotifications notifications = new UserNotifications();
        notifications.setChatNotification(flags.getInt("chat"));
        notifications.setDailyNotification(flags.getInt("daily"));
        notifications.setCustomNotification(flags.getInt("custom"));
        // The global flag is true when at least one of the three flags is exactly 1. For example,
        // chat 0, daily 1 and custom 0 gives true; any other value, such as 2, counts as off.
        notifications.setGlobalsNotification(flags.getInt("chat") == 1 || flags.getInt("daily") == 1 || flags.getInt("custom") == 1);
        user.setNotifications(notifications);
        return user;
    }
}
