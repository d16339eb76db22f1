/*
 * Stand-in for the maker's HTTP library: a reply parsed as JSON, delivered on the caller's thread
 * by the served loopj android-async-http 1.4.4 (onStart, onSuccess(JSONObject), onFailure...).
 */
package com.wjq.lib.http;

import org.json.JSONObject;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler
		implements AsyncHttpResponseHandler<JSONObject> {
}
