/*
 * Callbacks through which a billing client reports results: one for init, three for purchases,
 * three for restore, two for product lookup and one for teardown.
 */
package com.rennoto.plugin.iap;

public interface IIAPHandler {
	public void onInitialized(boolean success);

	public void onPurchaseSuccess(Product product);
	public void onPurchaseFailure(String productId, String errorMessage);
	public void onPurchaseCanceled(String productId);

	public void onRestoreProduct(String productId);
	public void onRestoreSuccess();
	public void onRestoreFailure(String errorMessage);

	public void onRequestProductsSuccess(Product[] products);
	public void onRequestProductsFailure(String errorMessage);
	public void onDestroyed();
}
