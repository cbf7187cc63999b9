/*
 * Fetches another user's profile by GET with the connected user's access token, and on success
 * opens ExternalProfilActivity with the raw JSON response and the partner serialised by Gson as
 * extras. A static flag lets only one request be in flight at a time: it is set just before
 * sending and cleared in onFinish, and calls made meanwhile send nothing. Failures are only logged
 * and open no screen.
 */
package com.quavania.webservices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.layout.ExternalProfilActivity;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Partner;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ExternalProfilWebservices {
    /**
     * Shared by every call in the process; true from sending until the handler's onFinish runs.
     */
    private static boolean alreadyCall = false;

    public static void showProfilExternal(final Partner partner, Activity activity) {
        final Activity mActivity = activity;
        final String TAG = activity.getClass().getSimpleName();
        CurrentUser user = Utils.getUserConnected(mActivity);
        //Envoie de la requête
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // For a GET, RequestParams are appended to the query string.
        params.put("access_token", user.getAccess_token());
        // Timeout in milliseconds, so 10 seconds.
        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "onSuccess JSONObject GetProfilUser");
                Log.i(TAG, "" + response);
                Intent resultIntent = new Intent(mActivity, ExternalProfilActivity.class);
                // An empty JSON object is not forwarded, so the activity must cope with a missing
                // "response" extra.
                if(response.length() != 0) {
                    resultIntent.putExtra("response", response.toString());
                }
                Gson gson = new Gson();
                String json = gson.toJson(partner, Partner.class);
                resultIntent.putExtra("partner", json);
                mActivity.startActivity(resultIntent);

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

            @Override
            public void onFinish() {
                // Runs after success or failure alike, reopening the gate for the next call.
                alreadyCall = false;
                super.onFinish();
            }
        };
        Log.i(TAG, "Launch GetProfilUser");
        // The XX in the path template is replaced by the partner's getUserId, whereas the box
        // removal uses getId.
        Log.i(TAG, Constant.url_host + Constant.getProfileUser.replace("XX", "" + partner.getUserId()));
        // While a request is pending the call returns without sending, and the client and handler
        // built above go unused.
        if(!alreadyCall) {
            alreadyCall = true;
            client.get(Constant.url_host + Constant.getProfileUser.replace("XX", "" + partner.getUserId()), params, responseHandler);
        }
    }
}
