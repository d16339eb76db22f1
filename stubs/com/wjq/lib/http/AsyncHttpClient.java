/*
 * Stand-in for the maker's HTTP library (com.wjq.lib.http), which no registry serves: it hands
 * every request on to the served loopj android-async-http 1.4.4 client, whose API the callers use.
 */
package com.wjq.lib.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	/** Sends the app's version along with every request of this client. */
	public void setAppVersionCode(String versionCode) {
		addHeader("App-Version", versionCode);
	}
}
