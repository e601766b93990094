// Stand-in for the com.http AsyncHttpResponseHandler class, written for this app.
package com.http;

/**
 * Receives the result of one POST. Exactly one of the two methods is called, on the request's
 * own thread (never through the main looper).
 */
public abstract class AsyncHttpResponseHandler {

	/** A 2xx status with the whole response body (never null). */
	public abstract void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody);

	/** Any error or a non-2xx status; statusCode is 0 when no response came. */
	public abstract void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error);
}
