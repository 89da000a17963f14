/*
 * Runs one AdRequest over HTTP with a new DefaultHttpClient and passes the outcome to the
 * callback. Every path ends in one onResult call, when a callback is set, carrying either the
 * UTF-8 response body or AdRequest.errorMessage. On the HTTP path the client's connections are
 * shut down before that call.
 */
package com.melnefen.newad.core.task;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class RequestTask implements Runnable {

	final AdRequest adRequest;

	private HttpClient client;
	private ResponseCallback callback;

	RequestTask(AdRequest adRequest, ResponseCallback callback) {
		this.adRequest = adRequest;
		this.callback = callback;
	}

	public void run() {

		final String errMsg = AdRequest.errorMessage;

		// Without a network, the callback gets the error message at once and no client is created.
		if (!AdHelper.isNetworkAvailable(adRequest.context)) {
			if (callback != null)
				callback.onResult(errMsg);
			return;
		}

		String result = errMsg;

		HttpUriRequest request = null;

		try {
			// Method code 6 sends a GET with the parameters in the query string, and code 8 sends
			// a POST with them as a UTF-8 form body. Any other code builds no request, and the
			// error message is returned.
			if (adRequest.method == 6) {
				final String link = adRequest.url + adRequest.buildQueryString(adRequest.params);
				request = new HttpGet(link);
			} else if (adRequest.method == 8) {
				request = new HttpPost(adRequest.url);
				((HttpPost) request)
						.setEntity(new UrlEncodedFormEntity(adRequest
								.toNameValuePairs(adRequest.params), "UTF-8"));
			}
			client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			// Only status 200 counts; any other status, even another 2xx, gives the error message.
			if (response.getStatusLine().getStatusCode() == 200) {
				byte[] b = EntityUtils.toByteArray(response.getEntity());
				result = new String(b, "UTF-8");
			} else {
				result = errMsg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = errMsg;
		} finally {
			// The finally block runs after both success and failure, so the callback is reached
			// once either way.
			if (client != null)
				client.getConnectionManager().shutdown();
			if (callback != null)
				callback.onResult(result);
		}
	}
}
