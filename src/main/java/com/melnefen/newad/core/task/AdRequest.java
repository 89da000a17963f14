/*
 * Describes one HTTP request (URL, parameters, method code and threading flag) and hands it to
 * RequestTask. RequestTask reads these package-private fields and passes either the response body
 * or errorMessage to a ResponseCallback.
 */
package com.melnefen.newad.core.task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;

public class AdRequest {

	public static String networkUnavailableMessage = "networkunavailable";
	public static String errorMessage = "error";

	Bundle params;
	String url;
	/** GET/POST */
	int method;
	// Invoking in current thread ? true : submitting to thread-pool ? false;
	private boolean async = false;
	Context context;

	public AdRequest(Context context, Bundle params, String url, int method,
			boolean async) {
		this.params = params;
		this.url = url;
		this.method = method;
		this.async = async;
		this.context = context;
	}

	/**
	 * Builds "?k1=v1&k2=v2" with values from toString, URL-encoded as UTF-8. A null bundle gives ""
	 * and an empty bundle gives "?".
	 */
	String buildQueryString(Bundle params) {
		if (params != null) {
			StringBuilder builder = new StringBuilder();
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String k = it.next();
				Object v = params.get(k);
				if (v != null) {
					builder.append(k).append("=").append(Uri.encode(v.toString()));
					if (it.hasNext()) {
						builder.append("&");
					}
				}
			}
			return "?" + builder;
		} else {
			return "";
		}
	}

	/**
	 * Builds the form-body pairs, skipping null values; a null bundle gives null.
	 */
	final ArrayList toNameValuePairs(Bundle params) {
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			final ArrayList list = new ArrayList<BasicNameValuePair>();
			while (it.hasNext()) {
				String k = it.next();
				Object v = params.get(k);
				if (v != null) {
					list.add(new BasicNameValuePair(k, v.toString()));
				}
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * When async is true, this call returns only after the request and the callback have finished.
	 */
	public void execute(ResponseCallback callback) {
		if (async) {
			new RequestTask(this, callback).run();
		} else {
			TaskExecutor.executor.submit(new RequestTask(this, callback));
		}
	}
}
