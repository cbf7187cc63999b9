/*
 * Shows the connected user's partners grouped by sport in an expandable list. On view creation it
 * binds the views, requests the partner data with the user's access token and moves the group
 * indicator to the right edge. A JSON object reply maps each sport name to an array of match
 * records; each record becomes a Partner for the other user in the match, and each sport becomes a
 * SportPartner in the shared list that updatePartnerList shows. A JSON array reply shows an empty
 * panel with a button to the search screen, and a failure gives a toast. Returning from any
 * started activity reloads the whole list.
 */
package com.quavania.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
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
import com.quavania.R;
import com.quavania.adapter.ExpendableMyPartnersAdapter;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Partner;
import com.quavania.modele.SportPartner;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;
import com.quavania.view.AnimatedExpandableListView;

import cz.msebera.android.httpclient.Header;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose partner list is rebuilt by callGetUserPartners on creation and after each
 * activity result.
 */
public class PartnersScreen extends Fragment {

    CurrentUser user;
    Activity activity;
    RelativeLayout relative_layout_no_message;
    RelativeLayout relative_layout_preload;
    AnimatedExpandableListView listview_partners;
    ExpendableMyPartnersAdapter partnersExpendableAdapter;
    View convertView;
    Button button_find_people;

    protected static String TAG = null;


    /**
     * Preferences file "tokenUserData", opened in initValues.
     */
    protected SharedPreferences settingsUser;

    /**
     * Cleared at the start of each request and filled with one entry per sport key in the reply.
     */
    ArrayList<SportPartner> sportPartnersList = new ArrayList<>();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PartnersScreen() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.layout_partners_screen, container, false);

        // initView must run before displayArrowToRight, which reads listview_partners.
        initValues();
        initView();

        // The request runs asynchronously, so the indicator is placed before any data arrives.
        callGetUserPartners();

        displayArrowToRight();

        return convertView;
    }

    /**
     * Sets the activity, the preferences and the connected user, which the request needs for its
     * access token.
     */
    public void initValues() {

        activity = getActivity();
        settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        user = Utils.getUserConnected(activity);
    }

    /**
     * Places the expand indicator in the rightmost 50 dp of the screen. With a 1080 px screen and
     * a density of 3.0, 50 dp is 150 px, so the bounds are 930 to 1080.
     */
    private void displayArrowToRight() {

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int fiftyDPs = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50,
                this.getResources().getDisplayMetrics()
        );

        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // use the absolute version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.listview_partners.setIndicatorBounds(width - fiftyDPs, width);
        } else {
            this.listview_partners.setIndicatorBoundsRelative(width - fiftyDPs, width);
        }
    }

    /**
     * Binds the panels, the list, the loader WebView and the find-people button, then starts the
     * loader GIF from the app's assets.
     */
    private void initView() {

        relative_layout_no_message = (RelativeLayout) convertView.findViewById(R.id.layout_relative_no_message);
        relative_layout_preload = (RelativeLayout) convertView.findViewById(R.id.relative_layout_preload);
        listview_partners =  (AnimatedExpandableListView) convertView.findViewById(R.id.expandable_list_view);
        WebView webview = (WebView) convertView.findViewById(R.id.loader_search);
        button_find_people = (Button) convertView.findViewById(R.id.button_find_people);

        webview.loadUrl("file:///android_asset/loader.gif");
    }

    /**
     * Reloads every time, whatever the request or result code: the list is hidden and the loader
     * shown until the new reply arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("OnActivityResult", "Call " + requestCode + " / " + resultCode + " / " + data);

        listview_partners.setVisibility(View.GONE);
        relative_layout_preload.setVisibility(View.VISIBLE);


        callGetUserPartners();

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void callGetUserPartners() {

        // Clearing first stops a reload from appending each sport a second time.
        sportPartnersList.clear();


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("access_token", user.getAccess_token());

        // After ten seconds the request fails and goes to one of the failure handlers.
        client.setTimeout(10000); // Timeout Limit
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            // An array response is handled as the empty case: it hides the loader and shows the
            // no-partner panel with a button to the search screen.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonarray) {

                // The list is hidden as well, which matters after a reload where it had been
                // visible.
                listview_partners.setVisibility(View.GONE);
                relative_layout_preload.setVisibility(View.GONE);
                relative_layout_no_message.setVisibility(View.VISIBLE);
                button_find_people.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MaterialNavigationDrawer) activity).setFragment(new ResultScreen(), getString(R.string.search));
                        MaterialSection section = ((MaterialNavigationDrawer) activity).getSectionList().get(0);
                        ((MaterialNavigationDrawer) activity).setSection(section);

                    }
                });

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                Log.i(TAG, "onSuccess JSONOBJECT callGetUserPartners");
                Log.i(TAG, "" + json);

                // The list is shown before parsing, so an empty object leaves it visible with no
                // new adapter set.
                listview_partners.setVisibility(View.VISIBLE);
                relative_layout_preload.setVisibility(View.GONE);

                if (json.length() != 0) {
                    for (Iterator<String> it = json.keys(); it.hasNext();){
                        String sport_name = it.next();

                        // A parse error for one sport drops that whole sport; sports already added
                        // stay and the loop moves to the next key.
                        try {

                            JSONArray jsonarray = json.getJSONArray(sport_name);

                            SportPartner sportPartner = new SportPartner();
                            ArrayList<Partner> listUsers = new ArrayList<>();

                            for(int i = 0; i < jsonarray.length(); i++){

                                JSONObject jsonobjectitem = jsonarray.getJSONObject(i);

                                Partner partner = new Partner();

                                partner.setSportId(jsonobjectitem.getJSONObject("sport").getInt("id"));
                                partner.setId(jsonobjectitem.getInt("id"));


                                // A match links a liker and a liked user. If the current user is
                                // the liked one, the partner is the liker; otherwise the partner
                                // is the liked user.
                                if(jsonobjectitem.getJSONObject("liked").getInt("id") == user.getId()) {
                                    partner.setUserId(jsonobjectitem.getJSONObject("liker").getInt("id"));
                                    // Builds a capitalised first name plus last initial, for
                                    // example "marie" and "dupont" become "Marie D."; an empty
                                    // last name gives the first name alone.
                                    String lastName = jsonobjectitem.getJSONObject("liker").getString("lastName");
                                    partner.setUsername(Utils.camelCaseString(jsonobjectitem.getJSONObject("liker").getString("firstName")) + (lastName.isEmpty() ? "" : " " + lastName.substring(0, 1).toUpperCase() + "."));

                                    // The picture is read only when the key exists and its value
                                    // is not a JSON array; otherwise the partner keeps no picture.
                                    if(jsonobjectitem.has("likerProfilePicture")){
                                        if(!(jsonobjectitem.get("likerProfilePicture") instanceof JSONArray)) {
                                            partner.setProfilePicture(jsonobjectitem.getString("likerProfilePicture"));
                                        }
                                    }

                                    // The Facebook id follows the same rule: it is read only when
                                    // present and not an array.
                                    if(jsonobjectitem.getJSONObject("liker").has("facebookId")) {
                                        if(!(jsonobjectitem.getJSONObject("liker").get("facebookId") instanceof JSONArray)) {
                                            partner.setFacebookId(jsonobjectitem.getJSONObject("liker").getString("facebookId"));
                                        }
                                    }

                                }else{
                                    // The current user is the liker here, so the partner's id,
                                    // picture, Facebook id and name come from the liked side.
                                    partner.setUserId(jsonobjectitem.getJSONObject("liked").getInt("id"));

                                    if(jsonobjectitem.has("likedProfilePicture")){
                                        if(!(jsonobjectitem.get("likedProfilePicture") instanceof JSONArray)) {
                                            partner.setProfilePicture(jsonobjectitem.getString("likedProfilePicture"));
                                        }
                                    }
                                    if(jsonobjectitem.getJSONObject("liked").has("facebookId")) {
                                        if(!(jsonobjectitem.getJSONObject("liked").get("facebookId") instanceof JSONArray)){
                                            partner.setFacebookId(jsonobjectitem.getJSONObject("liked").getString("facebookId"));
                                        }
                                    }

                                    // Same name format as the liker branch, built from the liked
                                    // user's names.
                                    String lastName = jsonobjectitem.getJSONObject("liked").getString("lastName");
                                    partner.setUsername(Utils.camelCaseString(jsonobjectitem.getJSONObject("liked").getString("firstName")) + (lastName.isEmpty() ? "" : " " + lastName.substring(0, 1).toUpperCase() + "."));
                                }


                                Log.i("Partner ", partner.toString());

                                listUsers.add(partner);

                            }

                            // Each sport key becomes one group, in the order the keys come from
                            // the JSON object, holding its partners in array order.
                            sportPartner.setListPartners(listUsers);
                            sportPartner.setSportName(sport_name);
                            sportPartnersList.add(sportPartner);



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        System.out.println(sportPartnersList.toString());

                        // Runs once per sport key, so the adapter is rebuilt after each group is
                        // added and the last call shows every parsed sport.
                        updatePartnerList();
                    }

                }
            }

            // Both failure handlers hide the loader and say that an error occurred.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                Log.i(TAG, "onFailure Json callgetAllSports");
                Log.i(TAG, "" + json);
                // After a reload from onActivityResult the list stays hidden here, because only
                // the loader is hidden.
                relative_layout_preload.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, String body, Throwable error) {
                Log.i(TAG, "onFailure callgetAllSports");
                Log.i(TAG, body);
                relative_layout_preload.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        };


        client.get(Constant.url_host + Constant.getUserPartners, params, responseHandler);

    }

    /**
     * Builds a new adapter over the shared sport list and passes this fragment to it as well.
     */
    private void updatePartnerList() {
        listview_partners.setVisibility(View.VISIBLE);
        // INVISIBLE hides the loader but keeps its place in the layout.
        relative_layout_preload.setVisibility(View.INVISIBLE);

        partnersExpendableAdapter = new ExpendableMyPartnersAdapter(activity, sportPartnersList, this);
        listview_partners.setAdapter(partnersExpendableAdapter);
    }

}
