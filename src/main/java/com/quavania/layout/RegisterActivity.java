/*
 * Collects the sign-up form, checks it locally and posts it to the register path, authorised by
 * the client token kept under tokenClientData. A success answer only starts LoginActivity.login
 * with the same email and the same typed password, so the new account signs in through the usual
 * grant and user load. Error answers show the server's error text when there is any, otherwise a
 * generic message.
 */
package com.quavania.layout;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Creates an account with the client token stored by the splash screen, then signs the new user
 * in through LoginActivity.login.
 */
public class RegisterActivity extends AppCompatActivity {

    protected static String TAG = "RegisterActivity";
    Activity activity;
    /**
     * Read once per request for access_token; this class never writes to it.
     */
    protected SharedPreferences settingsClient;
    EditText edit_text_first_name, edit_text_last_name, edit_text_email, edit_text_password, edit_text_age;
    RadioGroup radio_group_gender;
    Button button_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register_activity);
        activity = this;
        // Opened by file name, so it is the same file that holds the client token.
        settingsClient = getSharedPreferences("tokenClientData", MODE_PRIVATE);
        initView();

        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every text field must contain something other than spaces, and the first empty
                // one stops the check with a single message. The password is trimmed only for this
                // test; it is sent untrimmed.
                EditText[] fields = {edit_text_first_name, edit_text_last_name, edit_text_email, edit_text_password, edit_text_age};
                for (EditText field : fields) {
                    if (field.getText().toString().trim().length() == 0) {
                        Toast.makeText(activity, getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Email format is checked after emptiness, so an empty email gets the empty-field
                // message.
                if (!Utils.isValidEmail(edit_text_email.getText().toString().trim())) {
                    Toast.makeText(activity, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                register();
            }
        });
    }

    private void initView() {
        edit_text_first_name = (EditText) findViewById(R.id.edit_text_first_name);
        edit_text_last_name = (EditText) findViewById(R.id.edit_text_last_name);
        edit_text_email = (EditText) findViewById(R.id.edit_text_email);
        edit_text_password = (EditText) findViewById(R.id.edit_text_password);
        edit_text_age = (EditText) findViewById(R.id.edit_text_age);
        radio_group_gender = (RadioGroup) findViewById(R.id.radio_group_gender);
        button_register = (Button) findViewById(R.id.button_register);
    }

    private void register() {
        final String email = edit_text_email.getText().toString().trim();
        // Kept untrimmed and unencoded, because login encodes it itself, exactly as it does for
        // the sign-in screen.
        final String password = edit_text_password.getText().toString();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("first_name", edit_text_first_name.getText().toString().trim());
        params.put("last_name", edit_text_last_name.getText().toString().trim());
        params.put("email", email);
        params.put("password", Utils.encodePassword(password));
        params.put("age", edit_text_age.getText().toString().trim());
        // Any choice other than radio_woman sends "m", and so does no choice at all (id -1).
        params.put("gender", radio_group_gender.getCheckedRadioButtonId() == R.id.radio_woman ? "f" : "m");
        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "onSuccess register " + response);
                // Runs the normal sign-in. Its failures show the sign-in messages, and its success
                // finishes this activity.
                LoginActivity.login(activity, email, password);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "onFailure register " + response);
                // A null body or a missing error key gives an empty message, which falls back to
                // the generic text.
                String message = response != null ? response.optString("error") : "";
                Toast.makeText(activity, message.length() != 0 ? message : getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "onFailure register " + result);
                Toast.makeText(activity, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        };
        // The client token goes in the query string and the form in the POST body. If no token is
        // stored, the literal no_token is sent.
        client.post(Constant.url_host + Constant.register + "?access_token=" + settingsClient.getString("access_token", "no_token"),
                params, responseHandler);
    }
}
