/*
 * Stand-in for the maker's HTTP library: the handler type that its request methods take, T being
 * the reply's parsed type. The served loopj android-async-http 1.4.4 delivers the reply.
 */
package com.wjq.lib.http;

import com.loopj.android.http.ResponseHandlerInterface;

public interface AsyncHttpResponseHandler<T> extends ResponseHandlerInterface {
}
