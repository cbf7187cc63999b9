/*
 * Shows and edits the signed-in user's profile: name, email, age, gender, location, the profile
 * and banner pictures, and a read-only list of sports with their characteristics fetched from the
 * server. The user object loaded from local storage in initValues is the shared state. The form
 * binds from it, and the edit, picture and location requests post to the server and, on success,
 * write the updated user back through Utils.setUserConnected. activeModeEdit and unactiveModeEdit
 * switch between editing and read-only by enabling the fields and attaching or removing the
 * listeners that open the age picker and submit the form. Location comes either from the device
 * LocationManager or from a city picked in a Google Places autocomplete field, and the geolocation
 * switch decides which coordinate pair is used; storage and location permissions are requested at
 * runtime on newer Android versions and route back into those flows.
 */
package com.quavania.layout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavania.R;
import com.quavania.adapter.ExpendableSportAdapter;
import com.quavania.adapter.PlaceAutoCompleteAdapter;
import com.quavania.gcm.GCMReceiver;
import com.quavania.modele.CharacteristicItem;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Geoloc;
import com.quavania.modele.SportItem;
import com.quavania.modele.ValueCharacteristicItem;
import com.quavania.utils.Constant;
import com.quavania.utils.ExpandedListView;
import com.quavania.utils.QuavaNiaDialog;
import com.quavania.utils.QuavaNiaDialogDelegate;
import com.quavania.utils.Utils;
import com.quavania.widgets.SquareImageView;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the age picker dialog, receives Places client connection failures, and
 * listens for device location updates once a LocationManager has been set up for it.
 */
public class MaterialProfilActivity extends AppCompatActivity implements QuavaNiaDialogDelegate,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "MaterialProfilActivity";

    /**
     * Request codes for the gallery picker; onActivityResult uses them to tell a profile-picture
     * pick (1000) from a banner pick (100). They are separate from the permission request codes
     * below, which arrive in onRequestPermissionsResult instead.
     */
    private static final int REQUEST_GALERY_BACKGROUND = 100;
    private static final int REQUEST_GALERY = 1000;

    /**
     * Assigned only in initLocationProvider, so it stays null until the switch is turned on or a
     * location permission result arrives; onResume and initGoogleApi check for null before using
     * it.
     */
    private LocationManager manager;
    private String provider;

    /**
     * Replaced each time the age dialog opens and read back in onClickPositive, so the positive
     * callback sees the picker of the most recent dialog.
     */
    private NumberPicker number_picker;

    private EditText edit_text_last_name, edit_text_first_name;
    private EditText edit_text_email;
    private EditText edit_text_age;

    private RelativeLayout relative_layout_man, relative_layout_woman;
    private RelativeLayout relative_layout_action_button;
    private ImageView imageview_man, imageview_woman;
    private TextView textview_man, textview_woman, textview_age;
    private ExpandedListView listview_sports;
    private RelativeLayout relative_layout_notifications;
    private RelativeLayout relative_layout_disconnect;
    private RelativeLayout relative_layout_note;

    private LinearLayout layout_age;
    private Switch switch_geoloc;

    private FloatingActionButton edit_floating_button, cancel_floating_button, validate_floating_button;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    //Photo
    private CircleImageView image_profile;
    private SquareImageView image_background;
    private ProgressDialog progressDialog;

    /**
     * Filled by parsingSportResponse and handed to the adapter in bindSportsData; entries are only
     * appended, and nothing in this class clears the list.
     */
    private ArrayList<SportItem> listSports = new ArrayList<SportItem>();
    private ExpendableSportAdapter expendableSportAdapter;

    //Data
    private CurrentUser user;
    /**
     * Used by the floating edit button's toggle; activeModeEdit and unactiveModeEdit do not set it
     * themselves, so callers update it alongside them.
     */
    private boolean modeEdit = false;
    private Activity activity;
    private Boolean currentSex = true; // T Man - F Woman

    //Geoloc
    private Double latitude_city = 0.0;
    private Double longitude_city = 0.0;

    /**
     * Two coordinate pairs are kept: latitude and longitude hold the last device reading, and
     * latitude_city and longitude_city above hold the city chosen in the autocomplete field. A
     * value of 0.0 in either pair means no value yet, and the send paths skip a pair with a zero
     * component.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;

    /**
     * Name of the place picked in the autocomplete field, stored with the city coordinates when
     * the server accepts them.
     */
    private String place_name_api = "";

    // Google places autocomplete
    private AutoCompleteTextView mAutocompleteView;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Bias rectangle passed to PlaceAutoCompleteAdapter for suggestions, built from the corners
     * (-85, 180) and (85, -180).
     */
    private static final LatLngBounds BOUNDS_WORLD = new LatLngBounds(
            new LatLng(-85, 180), new LatLng(85, -180));

    /**
     * Supplies suggestions through mGoogleApiClient; the item click listener reads the chosen
     * entry's placeId from it by position.
     */
    private PlaceAutoCompleteAdapter mAdapter;
    private AutoCompleteTextView autoCompleteGeoloc;
    private ImageView cross_autocomplete;

    /**
     * Permission request codes; onRequestPermissionsResult switches on them to resume the location
     * setup, the profile-picture pick or the banner pick after the system dialog closes.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
    private final int PERMISSIONS_REQUEST_ACCESS_STORAGE_GALLERY = 2;
    private final int PERMISSIONS_REQUEST_ACCESS_STORAGE_GALLERY_BACKGROUND = 3;
    /**
     * True on Android M (API 23) and later, where permissions are checked at runtime; set in
     * initValues before any permission flow can run.
     */
    private boolean androidM = false;

    /**
     * Id used to build the profile URL in loadAndBindData; copied from the stored user in
     * initValues.
     */
    private int userIdProfil;

    /**
     * Builds the screen in a fixed order. Transitions must be set before setContentView, views
     * must be looked up before initValues binds the user to them, and the user must be loaded
     * before loadAndBindData and initGoogleApi read its token, id and stored location.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        setContentView(R.layout.layout_profile_material);
        initFields();
        initValues();
        initMaterialFunctions();
        loadAndBindData();
        //GCM
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver,
                GCMReceiver.BROADCAST_INTENT_FILTER);
        // Runs after the views and user exist because it reads user.getGeolocalisaton() and sets
        // the switch state; the switch listener is attached there as well.
        initGoogleApi();

        // A caller can open the screen straight in edit mode by passing the boolean extra
        // updateInformations as true; modeEdit is not set on this path.
        if (getIntent().hasExtra("updateInformations") && getIntent().getBooleanExtra("updateInformations", false)) {
            activeModeEdit();
        } else {
            unactiveModeEdit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Updates are requested only if either location permission is granted and
        // initLocationProvider has already created the manager; on a first start manager is null
        // and nothing happens here.
        if (ActivityCompat.checkSelfPermission(MaterialProfilActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(MaterialProfilActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (manager != null) {
                // Asks the chosen provider for updates at most every 5000 ms or every 10 metres,
                // delivered to onLocationChanged.
                manager.requestLocationUpdates(provider, 5000, 10, this);

                // With GPS off the screen falls back to the manual city field. Unchecking the
                // switch also fires its change listener, which calls showGeolocChooser(true) and
                // ends in the same state.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.i(TAG, "Switch Resume OFF");
                    switch_geoloc.setChecked(false);
                    autoCompleteGeoloc.setVisibility(View.VISIBLE);
                    cross_autocomplete.setVisibility(View.VISIBLE);
                }

            }
        }


    }

    @Override
    public void onPause() {
        // onResume asks for the updates again.
        if (manager != null) {
            manager.removeUpdates(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both are set up in onCreate.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Looks up every view the class uses; it must run after setContentView and before any method
     * that touches these fields.
     */
    private void initFields() {
        image_background = (SquareImageView) findViewById(R.id.image_background);

        image_profile = (CircleImageView) findViewById(R.id.imageview_profil);
        edit_text_last_name = (EditText) findViewById(R.id.edit_text_last_name);
        edit_text_first_name = (EditText) findViewById(R.id.edit_text_first_name);
        relative_layout_man = (RelativeLayout) findViewById(R.id.relative_layout_man);
        imageview_man = (ImageView) findViewById(R.id.imageview_man);
        textview_man = (TextView) findViewById(R.id.textview_man);
        relative_layout_woman = (RelativeLayout) findViewById(R.id.relative_layout_woman);
        imageview_woman = (ImageView) findViewById(R.id.imageview_woman);
        textview_woman = (TextView) findViewById(R.id.textview_woman);
        edit_text_age = (EditText) findViewById(R.id.edit_text_age);
        edit_text_email = (EditText) findViewById(R.id.edit_text_email);

        textview_age = (TextView) findViewById(R.id.textview_age);
        autoCompleteGeoloc = (AutoCompleteTextView) findViewById(R.id.autoCompleteGeoloc);
        cross_autocomplete = (ImageView) findViewById(R.id.cross_autocomplete);
        switch_geoloc = (Switch) findViewById(R.id.switch_geoloc);

        edit_floating_button = (FloatingActionButton) findViewById(R.id.edit_floating_button);
        cancel_floating_button = (FloatingActionButton) findViewById(R.id.cancel_floating_button);
        validate_floating_button = (FloatingActionButton) findViewById(R.id.validate_floating_button);

        layout_age = (LinearLayout) findViewById(R.id.layout_age);

        listview_sports = (ExpandedListView) findViewById(R.id.listview_sports);

        relative_layout_action_button = (RelativeLayout) findViewById(R.id.relative_layout_action_button);

        relative_layout_disconnect = (RelativeLayout) findViewById(R.id.relative_layout_disconnect);
        relative_layout_note = (RelativeLayout) findViewById(R.id.relative_layout_note);
        relative_layout_notifications = (RelativeLayout) findViewById(R.id.relative_layout_notification);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
    }

    /**
     * Loads the stored user, fills the form and wires the listeners that work in both modes; the
     * edit-only listeners are attached later by activeModeEdit.
     */
    private void initValues() {
        activity = MaterialProfilActivity.this;
        // The rest of the class uses user without null checks, so a signed-in user must already be
        // stored when this screen opens.
        user = Utils.getUserConnected(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidM = true;
        } else {
            androidM = false;
        }

        bindUserData();
        userIdProfil = user.getId();

        image_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pictureFlowPermissions(REQUEST_GALERY, PERMISSIONS_REQUEST_ACCESS_STORAGE_GALLERY);
            }
        });

        image_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pictureFlowPermissions(REQUEST_GALERY_BACKGROUND, PERMISSIONS_REQUEST_ACCESS_STORAGE_GALLERY_BACKGROUND);
            }
        });

        // When the helper returns the sentinel "no_picture", the bundled default drawable is shown
        // instead of loading a URL.
        String url = Utils.getUrlImageProfil(user.getProfilPicture(), user.getFacebookId());
        if (!url.equals("no_picture")) {
            ImageLoader.getInstance().displayImage(url, image_profile);
        } else {
            image_profile.setImageDrawable(activity.getResources().getDrawable(R.drawable.defaut));
        }

        if (user.getBannerPicture() != null) {
            // The banner URL is the Constant.banner_url template with its XXX placeholder replaced
            // by the stored file name; with no stored name the layout's own image stays.
            ImageLoader.getInstance().displayImage(Constant.banner_url.replace("XXX", user.getBannerPicture()), image_background);
        }

        relative_layout_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out asks for confirmation first, and the dialog cannot be dismissed by
                // tapping outside it, only through yes or no.
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(getString(R.string.confirmation))
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(getString(R.string.disconnect_application))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears the stored user, starts the home screen in a
                                        // fresh task so no profile screen is left on the back
                                        // stack, and finishes this one.
                                        Utils.deleteUserConnected(activity);
                                        Intent i = new Intent(activity, HomepageActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activity.startActivity(i);
                                        dialog.dismiss();
                                        activity.finish();

                                        // Also signs out of the Facebook SDK session; any
                                        // exception there is ignored so it cannot stop the
                                        // sign-out that has already happened.
                                        try {
                                            LoginManager.getInstance().logOut();
                                        } catch (Exception e) {

                                        }
                                    }
                                }).setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });

        relative_layout_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, NotificationActivity.class);
                activity.startActivity(i);
            }
        });

        relative_layout_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme opens the store listing for this app's own package; a device
                // without a store app throws ActivityNotFoundException, which only shows a toast.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });

        edit_floating_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles edit mode. activeModeEdit hides this button, so once editing starts,
                // leaving edit mode goes through the cancel button or through finishing after a
                // save.
                if (!modeEdit) {
                    activeModeEdit();
                    modeEdit = true;
                } else {
                    unactiveModeEdit();
                    modeEdit = false;
                }
            }
        });

        cancel_floating_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves edit mode and rebinds the fields from the stored user, discarding unsaved
                // edits to name, email, age and gender; the city field is not reset.
                unactiveModeEdit();
                bindUserData();
                modeEdit = false;
            }
        });

    }

    /**
     * Enables the text fields and attaches the gender, age and submit listeners. unactiveModeEdit
     * removes the same listeners by setting them to null, so the two methods must stay in step.
     */
    private void activeModeEdit() {
        edit_text_last_name.setEnabled(true);
        edit_text_first_name.setEnabled(true);
        edit_text_email.setEnabled(true);

        // Gender is chosen by tapping the man or woman block; unableDisableSex updates currentSex,
        // which the submit request reads.
        relative_layout_man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unableDisableSex(true);
            }
        });

        relative_layout_woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unableDisableSex(false);
            }
        });

        relative_layout_action_button.setVisibility(View.VISIBLE);

        // Age is not typed. Tapping the row, the field or its label opens a number picker dialog,
        // and onClickPositive writes the chosen value back into edit_text_age.
        layout_age.setOnClickListener(new ageOnClickListener());
        edit_text_age.setOnClickListener(new ageOnClickListener());
        textview_age.setOnClickListener(new ageOnClickListener());

        switch_geoloc.setEnabled(true);

        // The edit button's anchor to the app bar is removed before the button is hidden;
        // unactiveModeEdit sets it back to appBarLayout when the button is shown again.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) edit_floating_button.getLayoutParams();
        p.setAnchorId(View.NO_ID);
        edit_floating_button.setLayoutParams(p);
        edit_floating_button.setVisibility(View.GONE);

        // The validate button submits only while in edit mode; unactiveModeEdit clears this
        // listener.
        validate_floating_button.setOnClickListener(new updateDataListener());
    }

    /**
     * Submits the edit form as a profile update POST built from the current field values. On
     * success it copies those values into the stored user and closes the screen; on failure it
     * colours the rejected fields red.
     */
    public class updateDataListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            // The access token goes in the form body next to fields named in the
            // fos_user_profile_form[...] pattern the server form reads.
            params.put("access_token", user.getAccess_token());

            params.put("fos_user_profile_form[lastname]", edit_text_last_name.getText());
            params.put("fos_user_profile_form[firstname]", edit_text_first_name.getText());
            params.put("fos_user_profile_form[email]", edit_text_email.getText());
            params.put("fos_user_profile_form[age]", edit_text_age.getText());
            // Gender is sent as "m" when currentSex is true and "f" otherwise.
            params.put("fos_user_profile_form[gender]", currentSex ? "m" : "f");

            // With the switch on the device coordinates are sent, otherwise the city chosen in the
            // autocomplete field. After the clear cross is tapped the city pair is 0.0, 0.0, and
            // that is what gets sent.
            if (switch_geoloc.isChecked()) {
                params.put("fos_user_profile_form[latitude]", latitude);
                params.put("fos_user_profile_form[longitude]", longitude);
            } else {
                params.put("fos_user_profile_form[latitude]", latitude_city);
                params.put("fos_user_profile_form[longitude]", longitude_city);
            }

            Log.e("URL", Constant.url_host + Constant.search);
            Log.e("profile_form[lastname]", edit_text_last_name.getText() + "");
            Log.e("profile_form[firstname]", edit_text_first_name.getText() + "");
            Log.e("profile_form[email]", edit_text_email.getText() + "");
            Log.e("profile_form[age]", edit_text_age.getText() + "");
            Log.e("profile_form[gender]", currentSex ? "m" : "f");
            if (switch_geoloc.isChecked()) {
                Log.e("profile_form[latitude]", "" + String.valueOf(latitude));
                Log.e("profile_form[longitude]", "" + String.valueOf(longitude));
            } else {
                Log.e("profile_form[latitude]", "" + String.valueOf(latitude_city));
                Log.e("profile_form[longitude]", "" + String.valueOf(longitude_city));
            }

            // 20 second timeout for the update request.
            client.setTimeout(20000);
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG, "onSuccess update profile");
                    // Only name, age, email and gender are copied into the user here; the location
                    // is stored separately by the geolocation requests.
                    user.setLastname(edit_text_last_name.getText() + "");
                    user.setFirstname(edit_text_first_name.getText() + "");
                    user.setAge(edit_text_age.getText() + "");
                    user.setEmail(edit_text_email.getText() + "");
                    user.setGender(currentSex ? "m" : "f");
                    Utils.setUserConnected(activity, user);
                    // The screen finishes right after persisting, so the progress dialog is
                    // dismissed on an activity that is already finishing.
                    activity.finish();

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A failure without a body (network error, timeout) has no field errors.
                    if (response == null) {
                        return;
                    }

                    try {
                        // The error body is read as errors.children keyed by form field name. Only
                        // email is checked, and a JSONObject under that key marks it as rejected.
                        JSONObject errors = response.getJSONObject("errors").getJSONObject("children");
                        ArrayList<String> listErrors = new ArrayList<String>();
                        ArrayList<String> listFields = new ArrayList<>();
                        listFields.add("email");

                        // Collects the checked field names that carry an error object; adding a
                        // name to listFields also needs a matching branch in the loop below to
                        // show it.
                        for (Iterator<String> fieldIt = listFields.iterator(); fieldIt.hasNext(); ) {
                            String key = fieldIt.next();
                            if (errors.has(key)) {
                                if (errors.get(key) instanceof JSONObject) {
                                    listErrors.add(key);
                                }
                            }
                        }

                        if (listErrors.size() > 0) {
                            for (Iterator<String> itr = listErrors.iterator(); itr.hasNext(); ) {
                                String field = itr.next();
                                if (field.equals("email")) {
                                    edit_text_email.setTextColor(getResources().getColor(R.color.red));
                                }
                            }
                        }

                        // An errors entry nested directly inside errors is shown by colouring both
                        // name fields red. A JSONException while reading the body is ignored and
                        // leaves the fields as they were.
                        if (response.getJSONObject("errors").has("errors")) {
                            edit_text_first_name.setTextColor(getResources().getColor(R.color.red));
                            edit_text_last_name.setTextColor(getResources().getColor(R.color.red));
                        }


                    } catch (JSONException e) {

                    }

                    Log.i(TAG, "onFailure update profile");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.i(TAG, "onFailure update profile");
                }
            };

            // Created and shown before the request starts, so the handlers, which run later, find
            // a non-null progressDialog.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.sending_informations)+ " ...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The URL is the Constant.update_user template with its XX placeholder replaced by the
            // user id.
            client.post(Constant.url_host + Constant.update_user.replace("XX", "" + user.getId()), params, responseHandler);
        }
    }

    /**
     * Puts the screen in read-only mode: disables the text fields, detaches the edit-mode
     * listeners, hides relative_layout_action_button and shows the edit button again, anchored to
     * the app bar.
     */
    private void unactiveModeEdit() {
        edit_text_last_name.setEnabled(false);
        edit_text_first_name.setEnabled(false);
        edit_text_email.setEnabled(false);
        relative_layout_man.setOnClickListener(null);
        relative_layout_woman.setOnClickListener(null);
        relative_layout_action_button.setVisibility(View.INVISIBLE);
        edit_floating_button.setVisibility(View.VISIBLE);

        layout_age.setOnClickListener(null);
        edit_text_age.setOnClickListener(null);
        textview_age.setOnClickListener(null);

        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) edit_floating_button.getLayoutParams();
        p.setAnchorId(appBarLayout.getId());
        edit_floating_button.setLayoutParams(p);
        edit_floating_button.setVisibility(View.VISIBLE);

        validate_floating_button.setOnClickListener(null);
    }

    /**
     * Small confirmation dialog shown before the permission requests; Cancel has no listener and
     * only closes it.
     */
    public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Sets up the device location source and then syncs the switch and city field with whether GPS
     * is on. The from argument is only logged, to show which path called in (switch change or
     * permission result).
     */
    public void initLocationProvider(String from) {
        Log.i(TAG, from);
        // On M and later, without either location permission the method asks for it and returns;
        // the setup runs again from onRequestPermissionsResult once permission is granted.
        if (androidM) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // When the system says a rationale is due for both permissions the request is made
                // at once; otherwise a dialog with the active_location text is shown first and the
                // request is made on OK.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                        && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_LOCATION);
                    return;
                }

                showMessageOKCancel(activity.getString(R.string.active_location),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("Je passe", "icic");
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                        PERMISSIONS_REQUEST_ACCESS_LOCATION);
                            }
                        });


                return;
            } else {
                // Criteria with no constraints lets getBestProvider choose among all providers,
                // and false means it may return one that is currently disabled.
                manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                Criteria criteria = new Criteria();
                provider = manager.getBestProvider(criteria, false);
                Location location = manager.getLastKnownLocation(provider);

                // The last known reading, if any, is pushed through onLocationChanged at once, so
                // a checked switch sends it to the server without waiting for a new update.
                if (location != null) {
                    System.out.println("Provider " + provider + " has been selected.");
                    onLocationChanged(location);
                }
            }
        } else {
            manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            provider = manager.getBestProvider(criteria, false);
            Location location = manager.getLastKnownLocation(provider);

            if (location != null) {
                System.out.println("Provider " + provider + " has been selected.");
                onLocationChanged(location);
            }
        }

        // The switch follows the GPS provider state. When GPS is on, device location is used and
        // the city field is hidden; when it is off, the city field is shown and the
        // location-services prompt from Utils opens.
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i(TAG, "Switch ON");
            // When reached from a permission result with the switch off, checking it fires the
            // switch listener, which runs this method once more; that second pass finds the switch
            // already on, so no further listener call follows.
            switch_geoloc.setChecked(true);

            mAutocompleteView.setVisibility(View.GONE);
            cross_autocomplete.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "Switch OFF");
            // Unchecking here fires the switch listener, which calls showGeolocChooser(true); that
            // keeps the switch off and the city field visible.
            switch_geoloc.setChecked(false);
            mAutocompleteView.setVisibility(View.VISIBLE);
            cross_autocomplete.setVisibility(View.VISIBLE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Utils.showLocationServiceView(activity);
            }
        }

    }

    /**
     * Opens the gallery picker with requestCode once READ_EXTERNAL_STORAGE is granted. Without the
     * permission on M and later, it requests it with permissions_request, and
     * onRequestPermissionsResult then opens the picker with the matching gallery code.
     */
    public void pictureFlowPermissions(int requestCode, int permissions_request) {
        if (androidM) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // No rationale is due before the first request and after the user has chosen never
                // to be asked again. In that case a dialog with the active_files text comes first;
                // otherwise the request is made at once.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showMessageOKCancel(activity.getString(R.string.active_files),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("Je passe", "icic");
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            permissions_request);
                                }
                            });
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            permissions_request);
                }
            } else {
                // ACTION_PICK on the external images content URI; the chosen item comes back in
                // onActivityResult under requestCode.
                Intent takePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(takePictureIntent, requestCode);
            }
        } else {
            Intent takePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(takePictureIntent, requestCode);
        }
    }

    /**
     * Resumes whichever flow asked for a permission, keyed by request code, and reads only the
     * first grant result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, requestCode + " / " + grantResults.toString() + " / " + permissions.toString());
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "Accepte permission");

                    // If the switch view is null, the user is offered an app reload instead of
                    // continuing the location setup.
                    if (switch_geoloc == null) {
                        dialogReload();
                    } else {
                        // Granted: the location setup is run again from the start and now passes
                        // the permission check.
                        initLocationProvider("OnRequestPermissionsResults");
                    }

                } else {
                    Log.i(TAG, "Refuse permission");

                    if (switch_geoloc == null) {
                        dialogReload();
                    } else {
                        // Refused: falls back to the manual city field with the switch off.
                        switch_geoloc.setChecked(false);
                        mAutocompleteView.setVisibility(View.VISIBLE);
                        cross_autocomplete.setVisibility(View.VISIBLE);
                    }
                }
                return;

            // Storage granted for the profile picture: the gallery opens with REQUEST_GALERY, so
            // the picked image is uploaded as the profile picture.
            case PERMISSIONS_REQUEST_ACCESS_STORAGE_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, open the gallery for the profile picture
                    Intent takePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(takePictureIntent, REQUEST_GALERY);

                }
                break;

            case PERMISSIONS_REQUEST_ACCESS_STORAGE_GALLERY_BACKGROUND:
                // Storage granted for the banner: the gallery opens with
                // REQUEST_GALERY_BACKGROUND, so the picked image is uploaded as the banner.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, open the gallery for the banner
                    Intent takePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(takePictureIntent, REQUEST_GALERY_BACKGROUND);
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Records every reading but sends it to the server only while the switch is on and neither
     * coordinate is 0.0. For example, a reading at (48.85, 2.35) is sent and one at (0.0, 2.35) is
     * not.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        if (switch_geoloc.isChecked()) {
            if (longitude != 0.0 && latitude != 0.0) {
                sendGeolocation();
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

        // If device location is in use when a provider is disabled, showGeolocChooser(false) keeps
        // the switch checked and hides the city field; with the switch off nothing changes.
        if (switch_geoloc.isChecked()) {
            showGeolocChooser(false);
        }

    }

    /**
     * Non-cancellable dialog whose only button restarts the app at SplashScreen; used when a
     * location permission result arrives while switch_geoloc is null.
     */
    public void dialogReload() {

        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getString(R.string.oops_error))
                .setIcon(R.drawable.ic_launcher)
                .setMessage(activity.getString(R.string.reload_app_text))
                .setPositiveButton(activity.getString(R.string.reload_app),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // CLEAR_TOP with NEW_TASK starts the splash screen and removes any
                                // activities above an existing instance of it.
                                Intent i = new Intent(activity, SplashScreen.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(i);
                            }
                        }).show();

    }

    /**
     * Reports a failed Places client connection with a short French toast; the autocomplete
     * suggestions depend on that client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(activity, "Oups, une erreur est survenue", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the age dialog: inflates a number picker, limits it to 13 to 100 and shows it in
     * QuavaNiaDialog, whose buttons call back into onClickPositive or onClickNegative on this
     * activity.
     */
    public class ageOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View numberView = li.inflate(R.layout.number_picker, null);
            // Replaces the shared number_picker field, which onClickPositive reads when the dialog
            // is confirmed.
            number_picker = (NumberPicker) numberView.findViewById(R.id.number_picker);

            Utils.setNumberPickerTextColor(number_picker, getResources().getColor(R.color.black));

            number_picker.setMaxValue(100);
            number_picker.setMinValue(13);

            // The picker starts from the stored user's age, not from the field's current text, so
            // an age picked but not yet saved is not shown when the dialog reopens; with no stored
            // age it starts at its minimum.
            if (user.getAge() != null && !user.getAge().equals(""))
                number_picker.setValue(Integer.parseInt(user.getAge()));

            // The title and button labels are fixed French strings; the tag only names the dialog
            // fragment.
            QuavaNiaDialog dialog = new QuavaNiaDialog("Choisis ton âge", "Valider", "Annuler", numberView, activity);
            dialog.show(getSupportFragmentManager(), "Choix de l'âge profil");
        }
    }

    /**
     * Sets currentSex and highlights the chosen option. The chosen icon is fully opaque with the
     * primary dark text colour, and the other drops to alpha 0.15 with the grey border colour.
     */
    private void unableDisableSex(boolean sex) {
        if (sex) {
            currentSex = true;
            imageview_woman.setAlpha(0.15f);
            imageview_man.setAlpha(1.0f);
            textview_man.setTextColor(getResources().getColor(R.color.color_primary_dark));
            textview_woman.setTextColor(getResources().getColor(R.color.grey_border));
        } else {
            currentSex = false;
            imageview_woman.setAlpha(1.0f);
            imageview_man.setAlpha(0.15f);
            textview_woman.setTextColor(getResources().getColor(R.color.color_primary_dark));
            textview_man.setTextColor(getResources().getColor(R.color.grey_border));
        }
    }

    /**
     * Posts the device coordinates to the geolocation endpoint with a 15 second timeout. On
     * success it stores them in the user as a device location; failures are only logged.
     */
    private void sendGeolocation() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(15000);
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", user.getAccess_token());
        // Coordinates are sent as the string forms of their Double values, such as "48.8566".
        requestParams.put("latitude", latitude.toString());
        requestParams.put("longitude", longitude.toString());

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Success ServiceGeoloc WS");
                Log.i(TAG, response.toString());

                Geoloc mGeoloc = new Geoloc();
                mGeoloc.setLatitude(latitude);
                mGeoloc.setLongitude(longitude);
                // The user_geoloc flag is false for device coordinates. initGoogleApi reads this
                // flag the next time the screen opens to decide whether to restore the city field.
                mGeoloc.setUser_geoloc(false);

                //Geoloc
                user.setGeolocalisaton(mGeoloc);
                Utils.setUserConnected(activity, user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "Failure ServiceGeoloc WS");
                Log.i(TAG, "" + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "Failure ServiceGeoloc WS");
                Log.i(TAG, result);
            }
        };

        // Same URL as sendGeolocationPlaces: the Constant.udapte_geoloc template with XX replaced
        // by the user id. Only the coordinates and the stored flag differ between the two.
        String url = Constant.url_host + Constant.udapte_geoloc.replace("XX", "" + user.getId());
        Log.i(TAG, "Call Webservice sendGeolocation ");
        Log.i(TAG, url);
        client.post(url, requestParams, responseHandler);

    }

    /**
     * Posts the chosen city's coordinates to the same geolocation endpoint, then stores them with
     * the place name as a user-chosen location and confirms with a toast.
     */
    private void sendGeolocationPlaces() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", user.getAccess_token());
        requestParams.put("latitude", latitude_city.toString());
        requestParams.put("longitude", longitude_city.toString());

        Log.i(TAG, longitude_city.toString());
        Log.i(TAG, latitude_city.toString());

        client.setTimeout(10000);
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Success ServiceGeoloc WS");
                Log.i(TAG, response.toString());

                Geoloc mGeoloc = new Geoloc();
                mGeoloc.setLatitude(latitude_city);
                mGeoloc.setLongitude(longitude_city);
                // user_geoloc true together with the place name lets initGoogleApi restore the
                // city field and its text when the screen opens again.
                mGeoloc.setUser_geoloc(true);
                mGeoloc.setName(place_name_api);

                //Geoloc
                user.setGeolocalisaton(mGeoloc);
                Utils.setUserConnected(activity, user);
                Toast.makeText(activity, " Mise à jour de votre position effectuée", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "Failure ServiceGeoloc WS");
                Log.i(TAG, "" + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "Failure ServiceGeoloc WS");
                Log.i(TAG, result);
            }
        };

        String url = Constant.url_host + Constant.udapte_geoloc.replace("XX", "" + user.getId());
        Log.i(TAG, "Call Webservice sendGeolocationPlaces ");
        Log.i(TAG, url);
        client.post(url, requestParams, responseHandler);
    }

    /*
     *   Called Webservice
     */
    private void loadAndBindData() {
        // Fetches the profile of userIdProfil with a GET and a 10 second timeout, and hands the
        // result object to parsingSportResponse; failures are only logged, and the sports list
        // then stays unbound.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("access_token", user.getAccess_token());

        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "onSuccess JSON ARRAY GetProfilUser");
                Log.i(TAG, "" + response);
                showViewProfile();

                // An empty body, or one without a result key, leaves the list unbound, because
                // bindSportsData runs only through parsingSportResponse.
                if (response.length() != 0) {
                    if (response.has("result")) {
                        try {
                            parsingSportResponse(response.getJSONObject("result"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "onFailure Json GetProfilUser");

                Log.i(TAG, "" + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Log.i(TAG, "onFailure GetProfilUser");
                Log.i(TAG, result);
            }
        };

        Log.i(TAG, "Launch GetProfilUser");
        Log.i(TAG, Constant.url_host + Constant.getProfileUser.replace("XX", "" + userIdProfil));
        client.get(Constant.url_host + Constant.getProfileUser.replace("XX", "" + userIdProfil), params, responseHandler);
    }

    /**
     * Reads result as an object whose keys are sport names, each mapping to an array of entries
     * with a characteristic (name, id) and an optional value (name, id), and builds one SportItem
     * per key before binding the list.
     */
    private void parsingSportResponse(JSONObject result) {
        if (result.length() != 0) {
            // For example
            // {"Tennis":[{"characteristic":{"id":3,"name":"Level"},"value":{"id":7,"name":"Beginner"}}]}
            // becomes one SportItem "Tennis" with one CharacteristicItem "Level" whose user value
            // is "Beginner".
            Iterator<String> sports = result.keys();

            while (sports.hasNext()) {
                String sport_name = sports.next();
                SportItem sportItem = new SportItem();
                JSONArray sport = null;
                try {
                    // A key whose value is not an array, or an entry that fails to parse, throws
                    // JSONException. The catch is per key, so that whole sport is skipped and
                    // later sports are still read.
                    sport = result.getJSONArray(sport_name);
                    sportItem.setName(sport_name);

                    ArrayList<CharacteristicItem> listCharacteristic = new ArrayList<>();

                    for (int i = 0; i < sport.length(); i++) {
                        CharacteristicItem characteristicItem = new CharacteristicItem();
                        JSONObject sportChar = sport.getJSONObject(i);

                        // The characteristic's name and id are each optional; a missing one leaves
                        // the item's default.
                        if (sportChar.has("characteristic") && sportChar.getJSONObject("characteristic").has("name")) {
                            characteristicItem.setName(sportChar.getJSONObject("characteristic").getString("name"));
                        }

                        if (sportChar.has("characteristic") && sportChar.getJSONObject("characteristic").has("id")) {
                            characteristicItem.setId(sportChar.getJSONObject("characteristic").getInt("id"));
                        }

                        // When value is present it must carry both name and id; otherwise the
                        // exception drops the whole sport, not just this entry.
                        if (sportChar.has("value")) {
                            ValueCharacteristicItem valueCharacteristicItem = new ValueCharacteristicItem();

                            valueCharacteristicItem.setName(sportChar.getJSONObject("value").getString("name"));
                            valueCharacteristicItem.setId(sportChar.getJSONObject("value").getInt("id"));

                            characteristicItem.setValueUser(valueCharacteristicItem);
                        }

                        listCharacteristic.add(characteristicItem);

                    }

                    sportItem.setCharacteristicItem(listCharacteristic);
                    Log.i(TAG, sportItem.toString());
                    listSports.add(sportItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The adapter is bound even when result is empty, giving an empty list.
        bindSportsData();
    }

    private void showViewProfile() {

    }

    /**
     * Builds a new adapter over listSports on each call rather than notifying an existing one.
     */
    private void bindSportsData() {
        expendableSportAdapter = new ExpendableSportAdapter(activity, listSports);
        listview_sports.setAdapter(expendableSportAdapter);
    }

    /**
     * Copies the stored user into the form; used at start-up and by cancel to undo edits. A null
     * stored value leaves the view's current text as it is, so cancel does not clear that field.
     */
    private void bindUserData() {
        if (user.getFirstname() != null) {
            edit_text_first_name.setText(Utils.camelCaseString(user.getFirstname()));
        }

        if (user.getLastname() != null) {
            edit_text_last_name.setText(Utils.camelCaseString(user.getLastname()));
        }

        if (user.getAge() != null && !user.getAge().equals(null)) {
            edit_text_age.setText(user.getAge());
        }

        if (user.getEmail() != null && !user.getEmail().equals(null)) {
            edit_text_email.setText(user.getEmail());
        }

        // Any gender other than "m" selects woman. With no gender, currentSex keeps its previous
        // value, which is true on a fresh screen.
        if (user.getGender() != null) {
            if (user.getGender().equals("m")) {
                unableDisableSex(true);
            } else {
                unableDisableSex(false);
            }
        }
    }

    /*
    *   MATERIAL FUNCTIONS
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; the item still goes to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Sets up the toolbar and collapsing title, then derives the scrim colours from the bundled
     * mat2 image with an asynchronous Palette pass.
     */
    private void initMaterialFunctions() {
        // The enter transition is held until applyPalette calls
        // supportStartPostponedEnterTransition, so the screen slides in with its final toolbar
        // colours.
        supportPostponeEnterTransition();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The expanded title is transparent, so the title shows only once the toolbar collapses.
        collapsingToolbarLayout.setTitle("Mon Profil");
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.transparent));

        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.mat2)).getBitmap();
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                applyPalette(palette);
            }
        });
    }

    /**
     * On Lollipop and later the screen slides in and out; the status bar background is excluded so
     * it does not slide with the content.
     */
    private void initActivityTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }

    }

    /**
     * Both fallback colours resolve to color_primary_dark and are used when the palette has no
     * muted or dark muted swatch.
     */
    private void applyPalette(Palette palette) {
        int primary = getResources().getColor(R.color.color_primary_dark);
        int primary_dark = getResources().getColor(R.color.color_primary_dark);

        collapsingToolbarLayout.setContentScrimColor(palette.getMutedColor(primary_dark));
        collapsingToolbarLayout.setStatusBarScrimColor(palette.getDarkMutedColor(primary));
        // Releases the enter transition postponed in initMaterialFunctions; it runs only after the
        // palette callback.
        supportStartPostponedEnterTransition();
    }

    /*
    * Popup Confirmation
     */
    @Override
    public void onClickPositive(QuavaNiaDialog dialog) {
        // Writes the chosen age into the field; it reaches the server only when the form is
        // validated.
        edit_text_age.setText("" + number_picker.getValue());
    }

    /**
     * Cancelling the age dialog leaves the field unchanged.
     */
    @Override
    public void onClickNegative(QuavaNiaDialog dialog) {
    }

    @Override
    public void onClickNeutral(QuavaNiaDialog dialog) {
    }

    /**
     * Handles gallery picks for the profile picture and the banner: resolves the file path,
     * decodes a reduced copy, writes it as PNG into the cache directory and uploads it. Results
     * other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALERY) {
                Uri selectedImage = data.getData();
                Log.i("Info Uri", selectedImage.toString());
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Log.i("Info Uri", filePathColumn.toString());

                // The file path comes from the MediaStore DATA column of the picked URI.
                Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);

                Log.i("Info Uri", picturePath);
                cursor.close();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // inSampleSize 5 subsamples each side, so a 4000 x 3000 photo decodes to roughly a
                // fifth or a quarter of each side, since the decoder may round the factor to a
                // power of two. RGB_565 keeps 2 bytes per pixel instead of 4.
                options.inSampleSize = 5;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                byte[] imageBytes = new byte[0];

                Bitmap imageBitmap = BitmapFactory.decodeFile(picturePath, options);
                Log.i("Info Uri", "" + imageBitmap);

                // Always the same cache file name, so each pick overwrites the previous one; the
                // file is created even if decoding fails.
                File f = new File(activity.getCacheDir(), "profilUser.png");
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect.
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    imageBytes = baos.toByteArray();
                }

                if (imageBitmap != null) {

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(f);
                        try {
                            fos.write(imageBytes);
                            fos.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                Log.i("Info", "" + f.length());

                try {
                    // The cache file is attached as a multipart field named file.
                    params.put("file", f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                client.setTimeout(20000);
                JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, "onSuccess update profile picture");

                        System.out.println(response);
                        // On success, profile_picture.name from the response becomes the stored
                        // picture name. The image is then reloaded from Constant.image_url with
                        // XXX replaced by that name.
                        if (response.has("profile_picture")) {
                            try {
                                JSONObject pictureInfo = response.getJSONObject("profile_picture");
                                user.setProfilPicture(pictureInfo.getString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The user is persisted even when profile_picture is missing; the image is
                        // then reloaded using the previously stored name.
                        Utils.setUserConnected(activity, user);
                        ImageLoader.getInstance().displayImage(Constant.image_url.replace("XXX", user.getProfilPicture()), image_profile);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Log.i(TAG, "onFailure update profile picture");
                        System.out.println(response);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                        Log.i(TAG, "onFailure update profile picture");

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                };

                // Shown before the post, so the handlers can dismiss it when the upload ends
                // either way.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.uploading_image) + " ...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // For uploads the access token goes in the query string rather than the form body.
                client.post(Constant.url_host + Constant.updateProfilePicture + "?access_token=" + user.getAccess_token(), params,
                        responseHandler);
            } else if (requestCode == REQUEST_GALERY_BACKGROUND) {
                // Banner branch: same steps as the profile branch, but writes bannerUser.png and
                // posts to the banner endpoint, and on success stores banner.name from the
                // response as the banner name.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 5;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                byte[] imageBytes = new byte[0];

                Bitmap imageBitmap = BitmapFactory.decodeFile(picturePath, options);

                File f = new File(activity.getCacheDir(), "bannerUser.png");
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    imageBytes = baos.toByteArray();
                }

                if (imageBitmap != null) {

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(f);
                        try {
                            fos.write(imageBytes);
                            fos.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                try {
                    params.put("file", f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                client.setTimeout(20000);
                JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i(TAG, "onSuccess update banner");

                        if (response.has("banner")) {
                            try {
                                JSONObject pictureInfo = response.getJSONObject("banner");
                                user.setBannerPicture(pictureInfo.getString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Utils.setUserConnected(activity, user);
                        ImageLoader.getInstance().displayImage(Constant.banner_url.replace("XXX", user.getBannerPicture()), image_background);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Log.i(TAG, "onFailure update profile picture");

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                        Log.i(TAG, "onFailure update profile picture");

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                };

                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.uploading_image) + " ...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                client.post(Constant.url_host + Constant.updateBannerPicture + "?access_token=" + user.getAccess_token(), params,
                        responseHandler);
            }
        }

    }

    //GCM
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Receives GCM messages forwarded through LocalBroadcastManager while this screen is
        // registered, and turns the message extra into a notification.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The message extra must be present and non-null. GCMReceiver.generateNotification
                // declares JSONException, which is only logged here.
                if (intent.hasExtra("message") && intent.getStringExtra("message") != null
                        && !intent.getStringExtra("message").equals(null)) {
                    GCMReceiver.generateNotification(activity, intent.getStringExtra("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Connects a Places client, sets up the autocomplete field, restores the switch and city field
     * from the stored location, and then attaches the switch and clear listeners.
     */
    private void initGoogleApi() {
        // connect() returns at once; a connection failure arrives later in onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Places.GEO_DATA_API)
                .build();
        mGoogleApiClient.connect();

        // Retrieve the AutoCompleteTextView that will display Place suggestions.
        mAutocompleteView = (AutoCompleteTextView)
                findViewById(R.id.autoCompleteGeoloc);
        // Register a listener that receives callbacks when a suggestion has been selected
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);

        // Set up the adapter that will retrieve suggestions from the Places Geo Data API.
        mAdapter = new PlaceAutoCompleteAdapter(activity, android.R.layout.simple_list_item_1,
                mGoogleApiClient, BOUNDS_WORLD, null);
        // mAutocompleteView and autoCompleteGeoloc are looked up with the same id, so both fields
        // refer to the same widget.
        mAutocompleteView.setAdapter(mAdapter);

        Log.i("Geoloc", user.getGeolocalisaton().toString());
        // user.getGeolocalisaton() must be non-null here. A stored user-chosen city brings back
        // the city field with its name; otherwise the switch state depends on GPS and permission.
        // Either way the stored position is kept as the pair that a save sends, until the user
        // picks a city or the device gives a reading.
        if (user.getGeolocalisaton().isUser_geoloc()) {
            showGeolocChooser(true);
            autoCompleteGeoloc.setText(user.getGeolocalisaton().getName());
            latitude_city = user.getGeolocalisaton().getLatitude();
            longitude_city = user.getGeolocalisaton().getLongitude();
        } else {
            latitude = user.getGeolocalisaton().getLatitude();
            longitude = user.getGeolocalisaton().getLongitude();
            // During onCreate manager has not been assigned yet, so this check is false and the
            // else branch turns the switch on. The switch listener is attached only after this, so
            // these first setChecked calls do not start the location setup.
            if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                Log.i(TAG, "Switch ON");
                showGeolocChooser(true);
            } else {
                Log.i(TAG, "Switch OFF");
                showGeolocChooser(false);
            }
        }

        // From here on, checking the switch runs the location setup and unchecking shows the city
        // field. setChecked calls elsewhere that change the state also reach this listener.
        switch_geoloc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.i(TAG, "Switch Changed ON");
                    initLocationProvider("Switch");
                } else {
                    Log.i(TAG, "Switch Changed OFF");
                    showGeolocChooser(true);
                }
            }
        });

        // Clears the autocomplete content and the selected city.
        cross_autocomplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the city text and resets the city pair to 0.0, which the place callback
                // and the update request treat as no city.
                autoCompleteGeoloc.setText("");
                latitude_city = 0.0;
                longitude_city = 0.0;
            }
        });

    }

    /**
     * An active value of true means manual city entry: the switch is off and the city field and
     * clear cross are shown. False means device location: the switch is on and both are hidden. A
     * state change here fires the switch listener once it is attached.
     */
    private void showGeolocChooser(boolean active) {
        if (active) {
            switch_geoloc.setChecked(false);
            autoCompleteGeoloc.setVisibility(View.VISIBLE);
            cross_autocomplete.setVisibility(View.VISIBLE);
        } else {
            switch_geoloc.setChecked(true);
            autoCompleteGeoloc.setVisibility(View.GONE);
            cross_autocomplete.setVisibility(View.GONE);
        }
    }

    // Listener that handles selections from suggestions from the AutoCompleteTextView that
    // displays Place suggestions.
    // Gets the place id of the selected item and issues a request to the Places Geo Data API
    // to retrieve more details about the place.
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        // On selecting a suggestion, asks the Places Geo Data API for the place by id; the details
        // arrive asynchronously in mUpdatePlaceDetailsCallback.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final PlaceAutoCompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * Takes the first place in the returned buffer, stores its coordinates and name, and sends
     * them to the server.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On a failed query the buffer is released and the stored city stays as it was.
            if (!places.getStatus().isSuccess()) {
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            final Place place = places.get(0);
            Log.i(TAG, "Place details long received: " + place.getLatLng());

            longitude_city = place.getLatLng().longitude;
            latitude_city = place.getLatLng().latitude;
            place_name_api = place.getName().toString();

            Log.i(TAG, "Place details received: " + place.getName());
            // Released only after the needed values have been copied out, since the buffer holds
            // Places API resources.
            places.release();

            // Both coordinates must be non-zero before anything is sent. A place at latitude 0.0,
            // such as a point on the equator, is stored locally but not sent.
            if (latitude_city != 0.0 && longitude_city != 0.0) {
                sendGeolocationPlaces();
            }

        }
    };
}
