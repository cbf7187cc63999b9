/*
 * Callbacks for web service calls: a pre-request hook, a JSON success, and failures with a text or
 * JSON body, each naming the service so one delegate serves several.
 */
package com.quavania.utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public interface WebServiceDelegate {
    void onSuccess(int statusCode, Header[] headers, JSONObject response, String webServiceName);
    void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable, String webServiceName);
    void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse, String webServiceName);
    void initBeforeRequest(String webServiceName);
}
