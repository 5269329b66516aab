/*
 * Stand-in for the HttpRequest of the BaseOkHttp library, which no registry here serves: only the
 * members that the app calls, doing the GET on OkHttp off the main thread.
 */
package com.kongzue.baseokhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kongzue.baseokhttp.listener.ResponseListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {
	
	private static final OkHttpClient client = new OkHttpClient();
	private final Request.Builder request;
	private ResponseListener listener;
	
	private HttpRequest(String url) {
		request = new Request.Builder().url(url);
	}
	
	public static HttpRequest build(Context context, String url) {
		return new HttpRequest(url);
	}
	
	public HttpRequest addHeaders(String name, String value) {
		request.addHeader(name, value);
		return this;
	}
	
	public HttpRequest setResponseListener(ResponseListener listener) {
		this.listener = listener;
		return this;
	}
	
	/**
	 * Sends the GET and hands the body, or null and the error (also for a status that is not 2xx),
	 * to the listener on the main thread.
	 */
	public void doGet() {
		Handler main = new Handler(Looper.getMainLooper());
		client.newCall(request.build()).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				main.post(() -> listener.onResponse(null, e));
			}
			
			public void onResponse(Call call, Response response) {
				try {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					String body = response.body().string();
					main.post(() -> listener.onResponse(body, null));
				} catch (IOException e) {
					onFailure(call, e);
				} finally {
					response.close();
				}
			}
		});
	}
}
