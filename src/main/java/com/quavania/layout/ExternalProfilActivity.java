/*
 * Shows another user's public profile inside a sliding panel, built from data passed in the
 * launching Intent rather than fetched here. init runs three steps in a fixed order: initValues
 * parses the "response" JSON into externalUser and listSports and decodes an optional Gson
 * "partner", initViewFields binds the views, and initDatas fills them. The partner decides whether
 * the messaging action appears, and it is what gets handed to the conversation screen or to the
 * delete-box web service from the action menu.
 */
package com.quavania.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.klinker.android.sliding.SlidingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavania.R;
import com.quavania.adapter.ExpendableSportAdapter;
import com.quavania.modele.CharacteristicItem;
import com.quavania.modele.ExternalProfil;
import com.quavania.modele.Partner;
import com.quavania.modele.SportItem;
import com.quavania.modele.ValueCharacteristicItem;
import com.quavania.utils.Constant;
import com.quavania.utils.ExpandedListView;
import com.quavania.utils.Utils;
import com.quavania.webservices.UserBoxWebservices;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalProfilActivity extends SlidingActivity{

    /**
     * Static and empty until initValues sets it to the fully qualified class name, so any log
     * written before that uses an empty tag.
     */
    static String TAG = "";
    Activity mActivity;
    /**
     * Set only when the Intent carries a "partner" extra; when it stays null the messaging menu
     * item is hidden.
     */
    Partner partner = null;

    private ExpandedListView listview_sports;
    private ExpendableSportAdapter expendableSportAdapter;

    private RelativeLayout relative_layout_man;
    private RelativeLayout relative_layout_woman;

    private TextView textview_age_value;
    private TextView textview_location_value;
    private TextView textview_sport;
    private CircleImageView image_profile;


    /**
     * Filled by parsingSportResponse during initValues, which runs before initDatas reads the
     * list.
     */
    private ArrayList<SportItem> listSports = new ArrayList<SportItem>();

    /**
     * Never reassigned in this class, so the null check in initDatas always passes; fields the
     * "user" JSON did not supply stay unset.
     */
    ExternalProfil externalUser = new ExternalProfil();

    @Override
    public void init(Bundle savedInstanceState) {
        // The content view has to be set before initViewFields, or every findViewById lookup
        // returns null.
        setContent(R.layout.layout_profile_external);

        initValues();
        initViewFields();
        // Runs after both parsing and view binding, because it reads the parsed model and writes
        // into the bound views.
        initDatas();
        setPrimaryColors(getResources().getColor(R.color.color_primary_dark), getResources().getColor(R.color.color_primary_dark));
    }

    private void initDatas(){
        if(externalUser != null) {

            // The helper builds the URL from the profile picture path and the Facebook id; when it
            // returns the "no_picture" marker, the bundled default drawable is shown instead.
            String url = Utils.getUrlImageProfil(externalUser.getProfilPicture(), externalUser.getFacebookId());
            if(!url.equals("no_picture"))
                ImageLoader.getInstance().displayImage(url, image_profile);
            else
                image_profile.setImageDrawable(getResources().getDrawable(R.drawable.defaut));

            //Background picture
            if(externalUser.getBannerPicture() != null){

                // The banner path replaces the "XXX" token in Constant.banner_url, and the bitmap
                // is loaded without a target view so it can be handed to the panel header through
                // setImage.
                ImageLoader.getInstance().loadImage(Constant.banner_url.replace("XXX", externalUser.getBannerPicture()), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // A failed or cancelled load, or a null bitmap, falls back to the same
                        // bundled header image, so the header is never left empty.
                        setImage(R.drawable.left_drawer_background_header);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  final Bitmap bitmap) {

                        // The loaded bitmap is applied to the header 500 ms later rather than
                        // straight away.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(bitmap != null)
                                    setImage(bitmap);
                                else
                                    setImage(R.drawable.left_drawer_background_header);
                            }
                        }, 500);
                    }


                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        setImage(R.drawable.left_drawer_background_header);
                    }
                });
            }else
                setImage(R.drawable.left_drawer_background_header);


            // Any gender value other than "m", or none, shows the woman layout; INVISIBLE keeps the
            // hidden layout's space, so the positions of other views do not shift.
            if("m".equals(externalUser.getGender())){
                relative_layout_man.setVisibility(View.VISIBLE);
                relative_layout_woman.setVisibility(View.INVISIBLE);
            }else{
                relative_layout_man.setVisibility(View.INVISIBLE);
                relative_layout_woman.setVisibility(View.VISIBLE);
            }

            // Age and city keep the layout's default text when missing or empty.
            if(externalUser.getAge() != null && !externalUser.getAge().equals(""))
                textview_age_value.setText(externalUser.getAge());

            if(externalUser.getCity() != null && !externalUser.getCity().equals(""))
                textview_location_value.setText(externalUser.getCity());


            // The adapter is attached only when at least one sport was parsed; the heading is
            // singular for exactly one sport, plural for two or more, and no_sport otherwise.
            if(listSports != null && !listSports.isEmpty()){
                expendableSportAdapter = new ExpendableSportAdapter(ExternalProfilActivity.this,listSports);
                listview_sports.setAdapter(expendableSportAdapter);
                if(listSports.size() == 1)
                    textview_sport.setText(getString(R.string.his_sport));
                else
                    textview_sport.setText(getString(R.string.his_sports));
            }else
                textview_sport.setText(getString(R.string.no_sport));


            // The title is the shortened username built in parsingUserResponse, for example "Jean
            // D.".
            setTitle(externalUser.getUsername());
        }
    }


    private void initViewFields(){
        image_profile = (CircleImageView)findViewById(R.id.imageview_profil);
        listview_sports = (ExpandedListView)findViewById(R.id.listview_sports);
        textview_sport = (TextView)findViewById(R.id.textview_sport);
        relative_layout_man = (RelativeLayout)findViewById(R.id.relative_layout_man);
        relative_layout_woman = (RelativeLayout)findViewById(R.id.relative_layout_woman);
        textview_age_value = (TextView)findViewById(R.id.textview_age_value);
        textview_location_value = (TextView)findViewById(R.id.textview_location_value);

    }

    private void initValues(){
        TAG = this.getClass().getName();
        mActivity = this;

        Intent intent = getIntent();
        // The "response" extra is a JSON string in which "result" holds the sports and "user"
        // holds the profile; either may be absent, and malformed JSON is only logged, leaving the
        // profile empty.
        if(intent.hasExtra("response")){
            try {
                JSONObject response = new JSONObject(intent.getStringExtra("response"));

                if(response.has("result")){
                    JSONObject result = response.getJSONObject("result");
                    parsingSportResponse(result);
                }
                if(response.has("user")){
                    JSONObject user = response.getJSONObject("user");
                    parsingUserResponse(user);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The partner arrives as Gson-serialized JSON; without this extra, partner stays null.
        if(intent.hasExtra("partner")){
            Gson gson = new Gson();
            String json = getIntent().getExtras().getString("partner");
            partner = gson.fromJson(json, Partner.class);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_external_profil, menu);
        // Messaging is offered only when a partner was passed in, since goToUserConversation
        // forwards that partner.
        if(partner != null){
            menu.findItem(R.id.action_messagerie).setVisible(true);
        }else
            menu.findItem(R.id.action_messagerie).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_messagerie:
                goToUserConversation();
                break;
            case R.id.action_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(ExternalProfilActivity.this);
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(R.string.confirmation);
                builder.setMessage(R.string.remove_user_box);

                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal runs only on explicit confirmation and receives the
                                // partner together with this activity.
                                UserBoxWebservices.removeUserBox(partner, mActivity);
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();

                break;
            default:
                break;
        }

        // Returns true for every item, so unhandled items are also reported as consumed.
        return true;
    }


    private void goToUserConversation(){
        Intent intent = new Intent(mActivity, MessagerieActivity.class);
        Gson gson = new Gson();
        // Stored under "user", the key MessagerieActivity.initValues reads; request code 1 is
        // passed with the start.
        String json = gson.toJson(partner ,Partner.class);
        intent.putExtra("user", json);
        mActivity.startActivityForResult(intent, 1);
    }


    private void parsingUserResponse(JSONObject user) {
        // An empty object is skipped; a JSONException stops the remaining assignments, so fields
        // set before the failing key are kept and later ones stay unset.
        if(user.length() != 0){
            try {
                // The age becomes text, for example 25 followed by a space and the localized
                // R.string.ans word.
                externalUser.setAge(user.getInt("age")+" "+getResources().getString(R.string.ans));
                // The short name is the formatted first name plus the upper-cased first letter of
                // the last name and a dot, for example last name "dupont" gives "D."; an empty last
                // name gives the first name alone.
                String lastName = user.getString("last_name");
                externalUser.setUsername(Utils.camelCaseString(user.getString("first_name"))+(lastName.isEmpty() ? "" : " "+ lastName.substring(0, 1).toUpperCase()+"."));
                externalUser.setLastname(Utils.camelCaseString(user.getString("last_name")));
                externalUser.setFirstname(Utils.camelCaseString(user.getString("first_name")));
                externalUser.setGender(user.getString("gender"));
                externalUser.setId(user.getInt("id"));
                if(user.has("city"))
                    externalUser.setCity(user.getString("city"));

                // A profile_picture, facebook_id or banner value that is a JSONArray is treated as
                // absent; otherwise profile_picture and banner must be objects with a "path".
                if(user.has("profile_picture") && !(user.get("profile_picture") instanceof JSONArray))
                    externalUser.setProfilPicture(user.getJSONObject("profile_picture").getString("path"));

                if(user.has("facebook_id") && !(user.get("facebook_id") instanceof JSONArray))
                    externalUser.setFacebookId(user.getString("facebook_id"));

                if(user.has("banner") && !(user.get("banner") instanceof JSONArray))
                    externalUser.setBannerPicture(user.getJSONObject("banner").getString("path"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parsingSportResponse(JSONObject result){
        // Each key of result is a sport name whose value is an array of entries, each with an
        // optional "characteristic" {name, id} and an optional "value" {name, id}.
        if(result.length() != 0){

            Iterator<String> sports = result.keys();
            while(sports.hasNext()){

                String sport_name = sports.next();
                SportItem sportItem = new SportItem();
                // The try block sits inside the loop, so one malformed sport is dropped whole,
                // including characteristics parsed before the failure, while the other sports are
                // kept.
                try {
                    JSONArray sport = result.getJSONArray(sport_name);
                    sportItem.setName(sport_name);
                    ArrayList<CharacteristicItem> listCharacteristic = new ArrayList<CharacteristicItem>();
                    for(int i = 0; i< sport.length();i++){
                        CharacteristicItem characteristicItem = new CharacteristicItem();
                        JSONObject sportChar = sport.getJSONObject(i);

                        if(sportChar.has("characteristic") && sportChar.getJSONObject("characteristic").has("name"))
                            characteristicItem.setName(sportChar.getJSONObject("characteristic").getString("name"));

                        if(sportChar.has("characteristic") && sportChar.getJSONObject("characteristic").has("id"))
                            characteristicItem.setId(sportChar.getJSONObject("characteristic").getInt("id"));


                        // When "value" is present it must hold both name and id, or the whole
                        // sport is dropped by the catch.
                        if(sportChar.has("value")){
                            ValueCharacteristicItem valueCharacteristicItem = new ValueCharacteristicItem();
                            valueCharacteristicItem.setName(sportChar.getJSONObject("value").getString("name"));
                            valueCharacteristicItem.setId(sportChar.getJSONObject("value").getInt("id"));
                            characteristicItem.setValueUser(valueCharacteristicItem);

                        }

                        listCharacteristic.add(characteristicItem);
                    }

                    sportItem.setCharacteristicItem(listCharacteristic);

                    Log.i(TAG,sportItem.toString());
                    listSports.add(sportItem);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
