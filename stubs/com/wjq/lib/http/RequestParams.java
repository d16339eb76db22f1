/*
 * Stand-in for the maker's HTTP library: the request parameters of the served loopj
 * android-async-http 1.4.4 (strings as a form, files as a multipart upload).
 */
package com.wjq.lib.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
