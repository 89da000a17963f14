package com.melnefen.newad.core.task;

/**
 * Receives the outcome of one AdRequest: the response body, or AdRequest.errorMessage.
 */
public abstract class ResponseCallback {

	/**
	 * Called once for each execute. content is the body, or AdRequest.errorMessage on failure.
	 */
	protected abstract void onResult(String content);
}
