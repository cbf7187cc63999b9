/*
 * Static helpers shared across the app, several of which read and write the private
 * SharedPreferences file "tokenUserData": the connected user and their sports list are stored
 * there as Gson JSON under "connectedUser" and "userSports", next to device registration data. The
 * other helpers check network state, capitalise text, pick a profile image URL, validate e-mail
 * addresses and recolour a NumberPicker through reflection. The class keeps no state of its own;
 * each preference helper looks the file up by name. setUserConnected must have stored a user
 * before the getters or the profile check can return one.
 */
package com.quavania.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavania.R;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.SportItem;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Returns false when there is no active network, where getActiveNetworkInfo gives null, or
     * when a network exists but is not connected.
     */
    public static boolean haveInternetConnection(Context activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Reads the user stored by setUserConnected; when the key is absent the empty default goes to
     * Gson, which yields null, so a logged-out state comes back as null.
     */
    public static CurrentUser getUserConnected(Activity activity) {
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = settingsUser.getString("connectedUser", "");
        CurrentUser user = gson.fromJson(json, CurrentUser.class);
        return user;
    }

    /**
     * Same lookup as the Activity overload, for callers that hold only a Context.
     */
    public static CurrentUser getUserConnected(Context activity) {
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = settingsUser.getString("connectedUser", "");
        CurrentUser user = gson.fromJson(json, CurrentUser.class);
        return user;
    }

    /**
     * Serialises the whole user to JSON under "connectedUser", replacing any previous value;
     * commit writes synchronously, so a following getUserConnected sees the new user.
     */
    public static void setUserConnected(Activity activity, CurrentUser user) {
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsUser.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString("connectedUser", json);
        editor.commit();
    }

    public static void deleteUserConnected(Activity activity) {
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        // The sports list is cleared with the user so a later login never sees the previous user's
        // sports; the device registration keys are kept.
        settingsUser.edit().remove("connectedUser").remove("userSports").commit();
    }

    public static void setUserSports(Activity activity, List<SportItem> sportsList) {
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsUser.edit();
        Gson gson = new Gson();
        String json = gson.toJson(sportsList);
        editor.putString("userSports", json);
        editor.commit();
    }

    public static List<SportItem> getUserSports(Context activity) {
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = settingsUser.getString("userSports", "");
        // A TypeToken is needed because the list's element type is erased at runtime; with no
        // stored list the empty string parses to null, not to an empty list.
        Type listType = new TypeToken<ArrayList<SportItem>>(){}.getType();
        return gson.fromJson(json, listType);
    }

    /**
     * These keys share the user's preferences file but deleteUserConnected leaves them, so they
     * persist across logouts.
     */
    public static void setDeviceInformations(Context activity, String device_registration_id, String device_type){
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsUser.edit();
        editor.putString("device_registration_id", device_registration_id);
        editor.putString("device_type", device_type);
        editor.commit();
    }

    public static String getDeviceRegistrationId(Context activity){
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        // Falls back to the literal "no_registration_id" rather than null when no id has been
        // saved.
        String registration_id = settingsUser.getString("device_registration_id", "no_registration_id");
        return registration_id;
    }

    public static String encodePassword(String clearPass) {
        String base64 = clearPass;
        return base64;
    }

    public static String decodePassword(String encodedPass) {
        String base64 = encodedPass;
        return base64;
    }

    /**
     * Returns the localised labels of profile fields still to fill, empty when nothing is missing;
     * a user must already be stored, because the parsed user is dereferenced without a null check.
     */
    public static ArrayList<String> checkUserInformationComplete(Context activity){
        ArrayList<String> listWrongFields = new ArrayList<>();
        SharedPreferences settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = settingsUser.getString("connectedUser", "");
        CurrentUser user = gson.fromJson(json, CurrentUser.class);

        // Only an empty-string banner is flagged; a null banner passes.
        if(user.getBannerPicture() != null && user.getBannerPicture().equals("")){
            listWrongFields.add(activity.getResources().getString(R.string.banner_profil));
        }
        if(user.getProfilPicture() != null && user.getProfilPicture().equals("")){
            // An empty profile picture is accepted for Facebook users, whose picture then comes
            // from Facebook as in getUrlImageProfil.
            if(user.getFacebookId() == null || user.getFacebookId().equals("")){
                listWrongFields.add(activity.getResources().getString(R.string.picture_profil));
            }
        }
        // Location counts as missing when absent or when either coordinate is exactly 0; latitude
        // 0 with longitude 2.35 is flagged.
        if((user.getGeolocalisaton() != null && (user.getGeolocalisaton().getLatitude() == 0|| user.getGeolocalisaton().getLongitude() == 0)) || (user.getGeolocalisaton() == null)){
            listWrongFields.add(activity.getResources().getString(R.string.localisation));
        }

        return listWrongFields;
    }

    /**
     * Upper-cases only the first character: "tennis" becomes "Tennis", "a" becomes "A", and null
     * or "" come back unchanged.
     */
    public static String camelCaseString(String s){
        if(s != null && s.length() == 1){
            s = s.toUpperCase();
        } else if (s != null && s.length() > 1){
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        }
        return s;
    }

    public static void showLocationServiceView(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Recolours both the editable text and the private selector wheel Paint, which has no public
     * setter; returns true once done, false when there is no EditText child or every reflective
     * attempt fails.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    // getDeclaredField looks only at the runtime class, so on a NumberPicker
                    // subclass the field is not found and the failure is logged.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // Invalidate forces a redraw so the wheel shows the new Paint colour at once.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                    // After a logged failure the loop goes on to the next child.
                    Log.w("setNumberTextColor", e);
                }
                catch(IllegalAccessException e){
                    Log.w("setNumberTextColor", e);
                }
                catch(IllegalArgumentException e){
                    Log.w("setNumberTextColor", e);
                }
            }
        }
        return false;
    }

    public static String parseTimestamp(int timestamp){
        // The int is widened to a long and read as milliseconds since the epoch;
        // java.sql.Date.toString formats it as yyyy-mm-dd.
        Date date = new Date(timestamp);
        return date.toString();
    }

    /**
     * Fills the XXX placeholder of a URL template: a Facebook user with a non-empty profilePic
     * gets image_url with that picture, one with a null or empty picture gets facebook_url with
     * the Facebook id; without a Facebook id, a non-empty profilePic gives image_url and anything
     * else the marker "no_picture".
     */
    public static String getUrlImageProfil(String profilePic, String facebookId){
        String urlImage = "";
        if (facebookId != null && !facebookId.isEmpty()) { // si utilisateur facebook
            if (profilePic != null) { // s'il a une photo de profil
                if (!facebookId.isEmpty() && !profilePic.isEmpty()) { // photo de profil renseignée
                    urlImage = Constant.image_url.replace("XXX", profilePic);
                } else if (!facebookId.isEmpty() && profilePic.isEmpty()) { // photo de profil vide : photo facebook
                    urlImage = Constant.facebook_url.replace("XXX", facebookId);
                }
            } else { //si pas de photo de profile
                urlImage = Constant.facebook_url.replace("XXX", facebookId);
            }
        } else {
            if (profilePic != null && !profilePic.isEmpty()) { // s'il y a une photo de profil
                if (!profilePic.isEmpty()) { // sans facebook, avec photo de profil
                    urlImage = Constant.image_url.replace("XXX", profilePic);
                } else if (profilePic.isEmpty()) { // sans facebook ni photo de profil
                    urlImage = "no_picture";
                }
            } else { // sans facebook ni photo de profil
                urlImage = "no_picture";
            }

        }


        return urlImage;
    }

    /**
     * Null or empty input is rejected before the platform e-mail pattern is matched against the
     * whole sequence.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
