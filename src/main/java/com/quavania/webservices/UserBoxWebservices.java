/*
 * Asks the server to remove a partner from the connected user's box with a POST, then returns to
 * ResultActivity with the "goToPartners" flag set. The access token travels in the URL query while
 * the request params stay empty. JSON array and JSON object successes navigate the same way;
 * failures are only logged and leave the user on the current screen.
 */
package com.quavania.webservices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quavania.layout.ResultActivity;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Partner;
import com.quavania.utils.Constant;
import com.quavania.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBoxWebservices {
    public static void removeUserBox(final Partner partner, final Activity mActivity) {
        final String TAG = mActivity.getClass().getSimpleName();
        //Envoie de la requête
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        client.setTimeout(10000);
        CurrentUser user = Utils.getUserConnected(mActivity);
        // Both onSuccess overrides exist because the handler dispatches on the body's JSON type;
        // whichever arrives, the outcome is the same.
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.i(TAG, "onSuccess remove user box ws");
                Log.i(TAG, "" + response);
                Intent intent = new Intent(mActivity, ResultActivity.class);
                intent.putExtra("goToPartners", true);
                mActivity.startActivity(intent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "onSuccess remove user box ws");
                Log.i(TAG, "" + response);
                Intent intent = new Intent(mActivity, ResultActivity.class);
                intent.putExtra("goToPartners", true);
                mActivity.startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i(TAG, "onFailure remove user box ws");
                Log.i(TAG, "" + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable){
                Log.i(TAG, "onFailure remove user box ws");
                Log.i(TAG, "" + result);
            }


        };
        Log.i(TAG, "Launch remove user box WS");
        // XX in the removal path is replaced by the partner's getId, and the token is appended
        // directly to the URL instead of going through params.
        String url = Constant.url_host + Constant.removeUserBox.replace("XX", "" + partner.getId()) + "?access_token=" + user.getAccess_token();
        // Unlike the profile fetch there is no in-flight guard, so each call sends its own POST.
        client.post(url, params, responseHandler);
    }
}
