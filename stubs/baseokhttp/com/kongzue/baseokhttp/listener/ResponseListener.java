/*
 * Stand-in for the ResponseListener of the BaseOkHttp library, which no registry here serves:
 * only the member that the app calls.
 */
package com.kongzue.baseokhttp.listener;

public interface ResponseListener {
	
	/**
	 * Called on the main thread with the body, or with null and the error of a failed request.
	 */
	void onResponse(String response, Exception error);
}
