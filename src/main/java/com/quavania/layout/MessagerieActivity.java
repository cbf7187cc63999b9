/*
 * Chat screen between the connected user and one partner, decoded from the Gson "user" extra.
 * onCreate resolves both parties, binds the views, fetches the conversation, wires the send button
 * and titles the action bar with the partner's name. Sending adds the message to the list at once
 * and marks it sent when the server confirms. While the activity is resumed, a local broadcast
 * from GCMReceiver carrying a message from this partner clears and reloads the whole conversation.
 * The loader view stays up until the first successful fetch or send replaces it with the message
 * layout.
 */
package com.quavania.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.R;
import com.quavania.adapter.MessageItemAdapter;
import com.quavania.gcm.GCMReceiver;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Message;
import com.quavania.modele.Partner;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagerieActivity extends ActionBarActivity{

    protected static String TAG = null;
    Activity activity;

    CurrentUser user;
    Partner partner;
    ArrayList<Message> listMessages = new ArrayList<Message>();
    ImageView imageSend;
    MessageItemAdapter listAdapter;
    ListView listview_messages;

    RelativeLayout relative_layout_preload;
    RelativeLayout layout_messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_messagerie_activity);

        initValues();
        initView();
        // Fetches only start the request; the list and adapter are filled later, in the response
        // callback.
        callGetMessages();
        bindAction();
        // Runs after initValues because the title comes from the partner's username.
        initActionBar();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows only the Up button set up in initActionBar.
        return true;
    }

    public void initValues() {
        TAG = this.getClass().getSimpleName();
        activity = this;
        user = Utils.getUserConnected(MessagerieActivity.this);
        Gson gson = new Gson();
        // Requires the "user" extra holding a Gson-serialized Partner, as written by
        // ExternalProfilActivity.
        String json = getIntent().getExtras().getString("user");
        partner = gson.fromJson(json, Partner.class);

    }

    /**
     * The broadcast carries a JSON string under "message"; only messages whose "from" id equals
     * the partner's user id trigger a full reload, and messages from other users are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            try {
                JSONObject message_json = new JSONObject(message);

                if(partner.getUserId() == message_json.getInt("from")){
                    listMessages.clear();
                    // The list view is told at once, so a layout before the reload answers
                    // finds the adapter and the list in step.
                    if(listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                    callGetMessages();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so live refresh happens only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, GCMReceiver.BROADCAST_INTENT_FILTER);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    private void initActionBar(){
        ActionBar actionbar = getSupportActionBar();

        actionbar.setTitle(partner.getUsername());
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button

            if(getIntent().hasExtra("fromNotif")){
                Intent intent = new Intent(this, ResultActivity.class);
                intent.putExtra("goToMessagerie", true);
                startActivity(intent);
            }

            finish();

        }





        return super.onOptionsItemSelected(item);
    }

    private void bindAction(){
        imageSend = (ImageView)findViewById(R.id.imageSend);
        imageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText messageText = (EditText)findViewById(R.id.messageText);
                // Whitespace-only input is refused with a toast; the untrimmed text is what gets
                // sent.
                if(messageText.getText().toString().trim().length() != 0)
                    sendMessage(messageText.getText());
                else{
                    Toast.makeText(activity, "Oops, vous n'avez pas le droit d'envoyer un message vide",
                            Toast.LENGTH_SHORT).show();
                }
            }


        });

    }

    private void sendMessage(final Editable text){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The recipient is the partner's user id, while the conversation fetch uses the partner's
        // box id; the sport id goes with the message.
        params.put("idTo", partner.getUserId());
        params.put("content", text.toString());
        params.put("idSport", partner.getSportId());

        // The request gives up after 10 000 ms, which lands in an onFailure handler.
        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
            // One Message object per send, shared by onStart, which adds it unconfirmed, and
            // onSuccess, which later marks that same object as sent.
            Message newMessage = new Message();
            EditText messageText = (EditText)findViewById(R.id.messageText);
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                Log.i(TAG, "onSuccess JSON ARRAY sendMessage");
                Log.i(TAG, ""+response);

                if(response.length() != 0) {

                    try {
                        // Only a true "success" flag flips the message to sent; any other reply
                        // leaves it shown as unsent.
                        if (response.getBoolean("success")) {
                            newMessage.setIsSent(1);

                            listAdapter.notifyDataSetChanged();
                            listview_messages.setSelection(listAdapter.getCount() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {

                // Added before the request runs, with isSent 0, so the message appears right away;
                // the input box is cleared after its text is copied into the message.
                newMessage.setId_from(user.getId());
                newMessage.setId_to(partner.getUserId());
                newMessage.setContent(messageText.getText().toString());
                newMessage.setIsSent(0);
                listMessages.add(newMessage);
                messageText.setText("");

                layout_messages.setVisibility(View.VISIBLE);
                relative_layout_preload.setVisibility(View.GONE);

                // The adapter is rebuilt over the same listMessages, and the loader is hidden even
                // if no fetch has completed yet, so the list can scroll to the new message.
                listAdapter = new MessageItemAdapter(activity, listMessages, activity, partner);
                listview_messages.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
                listview_messages.setSelection(listAdapter.getCount() - 1);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                // Failures are only logged, so the message added in onStart stays in the list
                // marked unsent.
                Log.i(TAG, "onFailure Json sendMessage");
                Log.i(TAG, "" + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String result, Throwable throwable) {
                Log.i(TAG, "onFailure sendMessage");
                Log.i(TAG, result);
            }

        };

        Log.i(TAG, "Launch sendMessage");
        client.post(Constant.url_host + Constant.sendMessage + "?access_token=" + user.getAccess_token(),
                params, responseHandler);
    }

    private void callGetMessages(){


        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        // Unlike sendMessage, which puts the token in the query string, the fetch sends the access
        // token as a request parameter next to the box id.
        params.put("access_token", user.getAccess_token());
        params.put("idBox", partner.getId());
        Log.i("idBox", "" + partner.getId());


        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                Log.i(TAG, "onSuccess JSON Object callGetMessages");
                Log.i(TAG, ""+response);
                try {
                    // A missing "messages" key lands in the outer catch; an empty array leaves
                    // listMessages unchanged, and the broadcast receiver has already cleared it
                    // before a reload.
                    if(response.getJSONArray("messages").length() != 0){
                        JSONObject json_object_message;

                        try {
                            // The list is cleared just before rebuilding, so an earlier
                            // unconfirmed send disappears once the server copy loads.
                            listMessages.clear();
                            for(int i = 0; i< response.getJSONArray("messages").length(); i++){
                                json_object_message = response.getJSONArray("messages").getJSONObject(i);
                                Message message = new Message();

                                message.setId_message(json_object_message.getInt("id"));
                                message.setContent(json_object_message.getString("content"));
                                // sent_at comes as a numeric string and is parsed to int; a
                                // non-numeric value throws NumberFormatException, which neither
                                // catch block handles.
                                message.setTime(Integer.parseInt(json_object_message.getString("sent_at")));
                                // likerId is used as the sender and likedId as the recipient.
                                message.setId_from(json_object_message.getInt("likerId"));
                                message.setId_to(json_object_message.getInt("likedId"));

                                message.setIsSent(1);
                                listMessages.add(message);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Runs on every successful response, even an empty or unparsable one, so the
                // loader is replaced and a fresh adapter shows whatever the list holds.
                layout_messages.setVisibility(View.VISIBLE);
                relative_layout_preload.setVisibility(View.GONE);

                listAdapter = new MessageItemAdapter(activity, listMessages, activity, partner);
                listview_messages.setAdapter(listAdapter);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                // On failure the loader stays visible and the list keeps its previous content.
                Log.i(TAG, "onFailure Json callGetMessages");
                Log.i(TAG, "" + response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String result, Throwable throwable) {
                Log.i(TAG,"onFailure callGetMessages");
                Log.i(TAG, result);
            }

        };

        Log.i(TAG, "Launch callGetMessages");
        Log.i(TAG, Constant.url_host + Constant.getAllMessages);
        client.get(Constant.url_host + Constant.getAllMessages, params, responseHandler);

    }

    private void initView(){
        layout_messages = (RelativeLayout) findViewById(R.id.layout_messages);
        relative_layout_preload = (RelativeLayout) findViewById(R.id.relative_layout_preload);
        WebView loader_search = (WebView) findViewById(R.id.loader_search);
        // The loading animation is a GIF from the app assets shown in a WebView.
        loader_search.loadUrl("file:///android_asset/loader.gif");

        listview_messages = (ListView) findViewById(R.id.listview_messages);

    }



}
