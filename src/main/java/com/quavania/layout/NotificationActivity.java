/*
 * Shows a settings screen with four notification switches and posts every user toggle to a web
 * service. The global switch sits in the action bar, and the chat, daily and custom switches sit
 * in the layout. The category switches are found and preset in onCreate, while the global switch
 * only exists once the options menu is inflated. Each toggle calls updateNotifications, which
 * sends 0/1 flags and locks and dims the switches while the request runs. On success it saves the
 * new state to the stored user, and on failure it flips the switch back. All listeners share the
 * canSwitch flag, so programmatic changes and changes made during a request send nothing.
 */
package com.quavania.layout;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.UserNotifications;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {

    private Switch switch_globals_notification, switch_chat_notification, switch_daily_notification, switch_custom_notification;
    private Menu menu;
    private CurrentUser user;
    private Activity activity;
    private String TAG;
    /**
     * Gate checked by every switch listener. It is cleared while a request is in flight and while
     * a failed toggle is being reverted, so those changes do not post again.
     */
    private boolean canSwitch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_notification);
        initFields();
        // initValues must follow initFields because it reads and presets the switches found there.
        initValues();
    }

    /**
     * Only the three category switches live in the layout; the global one is an action view bound
     * in onCreateOptionsMenu.
     */
    private void initFields() {
        switch_custom_notification = (Switch) this.findViewById(R.id.switch_custom_notification);
        switch_daily_notification = (Switch) this.findViewById(R.id.switch_daily_notification);
        switch_chat_notification = (Switch) this.findViewById(R.id.switch_chat_notification);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, including action_messagerie, ends up in the superclass handling.
        if (item.getItemId() == R.id.action_messagerie) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the three flags from the switch states and posts them. The handler's callbacks lock
     * the switches, then unlock them, persist the result or revert switchchanged.
     */
    private void updateNotifications(final Switch switchchanged) {
        canSwitch = false;
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout is in milliseconds, so 15 seconds.
        client.setTimeout(15000);
        RequestParams requestParams = new RequestParams();
        // Flags default to 0, so when neither branch below assigns them all three are sent as 0.
        int customNotification = 0;
        int dailyNotification = 0;
        int chatNotification = 0;

        // Turning the global switch off sends every notification as disabled
        if (switchchanged != switch_globals_notification) {
            customNotification = switch_custom_notification.isChecked() ? 1 : 0;
            dailyNotification = switch_daily_notification.isChecked() ? 1 : 0;
            chatNotification = switch_chat_notification.isChecked() ? 1 : 0;
        } else {
            // For example, turning the global switch on while chat is on, daily off and custom on
            // sends chat 1, daily 0, custom 1. Turning it off sends 0, 0, 0 whatever the
            // categories show.
            if (switchchanged == switch_globals_notification && switchchanged.isChecked()) {
                customNotification = switch_custom_notification.isChecked() ? 1 : 0;
                dailyNotification = switch_daily_notification.isChecked() ? 1 : 0;
                chatNotification = switch_chat_notification.isChecked() ? 1 : 0;
            }
        }

        Log.i(TAG, customNotification + "");
        Log.i(TAG, dailyNotification + "");
        Log.i(TAG, chatNotification + "");

        requestParams.put("customNotification", customNotification);
        requestParams.put("dailyNotification", dailyNotification);
        requestParams.put("chatNotification", chatNotification);
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Success ServiceGeoloc WS");
                Log.i(TAG, response.toString());
                // Turning global on unlocks the categories, turning it off keeps them dimmed and
                // unclickable, and a category change unlocks them again.
                if (switchchanged == switch_globals_notification && switch_globals_notification.isChecked()) {
                    disableSwitch(true);
                    changeAlpha(true);
                } else if (switchchanged == switch_globals_notification && !switch_globals_notification.isChecked()) {
                    disableSwitch(false);
                    changeAlpha(false);
                } else {
                    disableSwitch(true);
                    changeAlpha(true);
                }
                // The global switch is unlocked in every outcome, since onStart locked it.
                disableGlobalSwitch(true);
                changeAlphaGlobale(true);
                // Saved values come from the switches, not from the flags sent: with global off,
                // the categories keep their checked states here while the server got zeros.
                UserNotifications mUserNotifications = new UserNotifications();
                mUserNotifications.setChatNotification(switch_chat_notification.isChecked() ? 1 : 0);
                mUserNotifications.setCustomNotification(switch_custom_notification.isChecked() ? 1 : 0);
                mUserNotifications.setDailyNotification(switch_daily_notification.isChecked() ? 1 : 0);
                mUserNotifications.setGlobalsNotification(switch_globals_notification.isChecked());
                user.setNotifications(mUserNotifications);
                Log.i(TAG, user.getNotifications().toString());
                // Persisting the user means initValues and the next onCreateOptionsMenu start from
                // this state.
                Utils.setUserConnected(activity, user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "Failure ServiceGeoloc WS");
                Log.i(TAG, response + "");
                // Reverts the toggled switch to its state before the user's change. onFinish may
                // already have run (the JSON handler delivers this after it), so canSwitch is held
                // false around the revert, which then sends nothing.
                canSwitch = false;
                if (switchchanged.isChecked()) {
                    switchchanged.setChecked(false);
                } else {
                    switchchanged.setChecked(true);
                }
                canSwitch = true;
                // The category switches follow the global switch as it is after the revert.
                disableSwitch(switch_globals_notification.isChecked());
                changeAlpha(switch_globals_notification.isChecked());
                disableGlobalSwitch(true);
                changeAlphaGlobale(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "Failure ServiceGeoloc WS");
                Log.i(TAG, result);
                // Same revert as the JSON failure path, reached when the error body is not JSON.
                canSwitch = false;
                if (switchchanged.isChecked()) {
                    switchchanged.setChecked(false);
                } else {
                    switchchanged.setChecked(true);
                }
                canSwitch = true;
                // The category switches follow the global switch as it is after the revert.
                disableSwitch(switch_globals_notification.isChecked());
                changeAlpha(switch_globals_notification.isChecked());
                disableGlobalSwitch(true);
                changeAlphaGlobale(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Reopens the listeners for the next toggle; the success path relies on this,
                // since it never resets canSwitch itself.
                canSwitch = true;
            }

            @Override
            public void onStart() {
                super.onStart();
                // Locks and dims all four switches before the request goes out, so no second
                // toggle can start while this one is pending.
                changeAlpha(false);
                disableSwitch(false);
                disableGlobalSwitch(false);
                changeAlphaGlobale(false);
            }
        };

        // The access token travels in the query string while the flags go in the POST body.
        String url = Constant.url_host + Constant.updateNotifications + "?access_token=" + user.getAccess_token();
        Log.i(TAG, "Call Webservice sendGeolocation ");
        Log.i(TAG, Constant.url_host + Constant.updateNotifications);
        client.post(url, requestParams, responseHandler);
    }

    private void initValues() {
        activity = this;
        TAG = this.getClass().getSimpleName();
        // The stored user provides the initial notification state here and later the access token
        // for every request.
        user = Utils.getUserConnected(this);
        updateSwitchState(switch_chat_notification, user.getNotifications().getChatNotification());
        updateSwitchState(switch_custom_notification, user.getNotifications().getCustomNotification());
        updateSwitchState(switch_daily_notification, user.getNotifications().getDailyNotification());
        // With notifications globally off, the categories start dimmed and unclickable.
        if (!user.getNotifications().isGlobalsNotification()) {
            disableSwitch(false);
            changeAlpha(false);
        }
        // Listeners are attached only after the initial setChecked calls above, so presetting the
        // switches posts nothing.
        switch_chat_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (canSwitch) {
                    updateNotifications(switch_chat_notification);
                }
            }

        });

        switch_daily_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (canSwitch) {
                    updateNotifications(switch_daily_notification);
                }
            }
        });

        switch_custom_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (canSwitch) {
                    updateNotifications(switch_custom_notification);
                }
            }
        });
    }

    /**
     * Any state other than 1, such as 0 or -1, leaves the switch unchecked.
     */
    private void updateSwitchState(Switch element, int state) {
        if (state == 1) {
            element.setChecked(true);
        } else {
            element.setChecked(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        MenuItem toggleservice = menu.findItem(R.id.myswitch);
        switch_globals_notification = (Switch) toggleservice.getActionView();
        // Set before the listener is attached so restoring the stored value sends no request.
        switch_globals_notification.setChecked(user.getNotifications().isGlobalsNotification());
        switch_globals_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (canSwitch) {
                    // Categories follow the new global state at once; the request callbacks then
                    // set their clickability and opacity again.
                    updateNotifications(switch_globals_notification);
                    disableSwitch(isChecked);
                    changeAlpha(isChecked);
                }
            }
        });

        this.menu = menu;
        return true;
    }

    /**
     * true makes the three category switches clickable, false stops taps; their checked state is
     * not touched.
     */
    private void disableSwitch(boolean state) {
        switch_chat_notification.setClickable(state);
        switch_custom_notification.setClickable(state);
        switch_daily_notification.setClickable(state);
    }

    private void disableGlobalSwitch(boolean state) {
        switch_globals_notification.setClickable(state);
    }

    /**
     * Full opacity when enabled and 0.3 when not, applied to the three category switches.
     */
    private void changeAlpha(boolean state) {
        float valueAlpha;
        if (state) {
            valueAlpha = 1f;
        } else {
            valueAlpha = 0.3f;
        }
        switch_chat_notification.setAlpha(valueAlpha);
        switch_custom_notification.setAlpha(valueAlpha);
        switch_daily_notification.setAlpha(valueAlpha);
    }

    /**
     * Same opacity rule as changeAlpha, applied to the global switch alone.
     */
    private void changeAlphaGlobale(boolean state) {
        float valueAlpha;
        if (state) {
            valueAlpha = 1f;
        } else {
            valueAlpha = 0.3f;
        }
        switch_globals_notification.setAlpha(valueAlpha);
    }
}
