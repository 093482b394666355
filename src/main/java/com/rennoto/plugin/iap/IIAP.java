/*
 * Store-neutral billing operations: startup, teardown, product lookup, purchase, consuming
 * purchases and restore.
 */
package com.rennoto.plugin.iap;

public interface IIAP {
	public void init();
	public void destroy();

	public void requestProducts(String[] products);
	public void purchase(String productId);
	public void consumeAllPurchases();
	public void restore();
}
