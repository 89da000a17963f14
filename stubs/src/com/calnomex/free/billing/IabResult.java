package com.calnomex.free.billing;

/**
 * Part of the stand-in for the in-app billing service (see IabHelper): the outcome of a call.
 */
public class IabResult {

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
