package com.calnomex.free.billing;

/**
 * Part of the stand-in for the in-app billing service (see IabHelper): the items owned, of which
 * the stand-in has none.
 */
public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
