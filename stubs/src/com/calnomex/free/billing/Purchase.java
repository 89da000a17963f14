package com.calnomex.free.billing;

/**
 * Part of the stand-in for the in-app billing service (see IabHelper): one owned item. The
 * stand-in never hands one out.
 */
public class Purchase {

	private String sku;
	private int purchaseState;

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
