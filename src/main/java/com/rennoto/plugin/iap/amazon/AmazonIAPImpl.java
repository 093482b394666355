/*
 * Connects the Amazon purchasing service to IIAP. init registers this object as the listener and
 * asks for user data; the service answers through the on...Response callbacks, and each of them
 * turns its result into IIAPHandler calls. User data from init, purchase and restore responses
 * passes through setAmazonUserId, which stores the current user and fires onInitialized.
 * purchaseProductId holds the id of the purchase in flight, so responses without a receipt can
 * still name it. Only entitled products are listed as available or reported as bought.
 */
package com.rennoto.plugin.iap.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.util.Arrays;
import java.util.HashSet;

public class AmazonIAPImpl implements IIAP, PurchasingListener {
	private static final String TAG = "AmazonIAPImpl";

	// Member variables
	private String purchaseProductId;

	// Handler
	private IIAPHandler _iapHandler;

	// User data
	private UserIAPData _userIAPData;
	/**
	 * Used only to reach the application context when the listener is registered.
	 */
	private final Context _context;

	public AmazonIAPImpl(final Context context, final IIAPHandler callback) {
		_context = context;
		_iapHandler = callback;
	}

	@Override
	public void init() {
		Log.d(TAG, "init");

		// Responses go to the registered listener, so registration has to come before any request.
		PurchasingService.registerListener(_context.getApplicationContext(), this);

		// The answer arrives in onUserDataResponse, which reports onInitialized through
		// setAmazonUserId; nothing is signalled here.
		PurchasingService.getUserData();
	}

	@Override
	public void requestProducts(final String[] products) {
		Log.d(TAG, "requestProducts");

		// The set drops duplicate ids, so {"a","a","b"} asks for two SKUs; the result comes back
		// in onProductDataResponse.
		PurchasingService.getProductData(new HashSet<String>(Arrays.asList(products)));
	}

	@Override
	public void purchase(final String productId) {
		Log.d(TAG, "purchase(" + productId + ")");

		// Only one pending purchase is tracked, and a later call replaces this id before the
		// earlier response is handled.
		purchaseProductId = productId;
		PurchasingService.purchase(productId);
	}

	@Override
	public void restore() {
		Log.d(TAG, "restore");

		// The earlier purchases of this customer are reported through onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void destroy() {
		// Only forwards the notice; the listener registration and the stored user data are left
		// unchanged.
		_iapHandler.onDestroyed();
	}

	/**
	 * Does nothing for this client; purchases are acknowledged only through notifyFulfillment in
	 * onPurchaseResponse.
	 */
	@Override
	public void consumeAllPurchases() {

	}

	/**
	 * A null id clears the stored user and reports onInitialized(false) on every such call. A
	 * non-null id reports onInitialized(true) only when it differs from the stored one.
	 */
	public void setAmazonUserId(String userId, String marketplace) {
		if (userId == null) {
			if (_userIAPData != null) {
				_userIAPData = null;
			}
			_iapHandler.onInitialized(false);
		} else {
			// For example, with "u1" stored, a response for "u1" changes nothing, while one for
			// "u2" replaces the data and fires onInitialized(true) again.
			if (_userIAPData == null || !userId.equals(_userIAPData.getAmazonUserId()) ) { // avoid repeated initialization
				_userIAPData = new UserIAPData(userId, marketplace);
				_iapHandler.onInitialized(true);
			}
		}
	}

	/**
	 * Called with the result of PurchasingService.getUserData().
	 */
	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId()
				+ ") userIdRequestStatus: "
				+ response.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
			case SUCCESSFUL:
				Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
						+ ", marketplace (" + response.getUserData().getMarketplace() + ") ");
				// A successful response that carries a null user id takes the same path as a
				// failure inside setAmazonUserId.
				setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onUserDataResponse failed, status code is " + status);
				// Passing null sends failures through the shared path, so the handler gets
				// onInitialized(false).
				setAmazonUserId(null, null);
				break;
		}
	}

	/**
	 * Called with the result of PurchasingService.getProductData().
	 */
	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

		switch (status) {
			case SUCCESSFUL:
				Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
				// Sized for every returned SKU, but non-entitled SKUs are skipped, so only the
				// first count slots are filled.
				Product [] products = new Product[response.getProductData().size()];

				int count = 0;
				for (com.amazon.device.iap.model.Product product : response.getProductData().values()) {
					Log.i(TAG, "Adding sku: " + product);
					// We only handle Entitled product, NO Consumable and Subscription.
					if (product.getProductType() != ProductType.ENTITLED) {
						continue;
					}

					// The price string is passed through as the service gives it; the currency
					// code is left empty.
					products[count] = new Product(product.getSku(), product.getPrice(), "");
					++count;
				}

				// Drops the unfilled tail: three SKUs including one consumable give count 2 and an
				// array of length 2. If none are entitled, success is still reported, with an
				// empty array.
				_iapHandler.onRequestProductsSuccess(Arrays.copyOf(products, count));
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onProductDataResponse: failed, should retry request");
				// The client gets this fixed text, not a reason taken from the response.
				_iapHandler.onRequestProductsFailure("onProductDataResponse: failed, should retry request");
				break;
		}
	}

	/**
	 * Called with the result of PurchasingService.getPurchaseUpdates(); every receipt is reported as restored.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
				+ ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
				+ ") userId (" + (response.getUserData() == null ? null : response.getUserData().getUserId()) + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
			case SUCCESSFUL:
				Log.d(TAG, "onPurchaseUpdatesResponse: successfully");
				// Can fire onInitialized(true) if the restoring user differs from the stored one.
				setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

				for (final Receipt receipt : response.getReceipts()) {
					Log.d(TAG, "onPurchaseUpdatesResponse: purchased: " + receipt.getSku());
					// Each receipt becomes one onRestoreProduct call with its SKU, whatever its
					// product type.
					_iapHandler.onRestoreProduct(receipt.getSku());
				}
				// Fires once per page, so when hasMore is true the client sees onRestoreSuccess
				// again after the next page.
				_iapHandler.onRestoreSuccess();

				// Fetch the next page of receipts
				if (response.hasMore()) {
					// false asks only for updates since the last call, which continues from this
					// page; the answer comes back into this same method.
					PurchasingService.getPurchaseUpdates(false);
				}
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onPurchaseUpdatesResponse: failed, should retry request");
				_iapHandler.onRestoreFailure("onPurchaseUpdatesResponse: failed, should retry request");
				break;
		}
	}

	/**
	 * Called with the result of PurchasingService.purchase().
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final String requestId = response.getRequestId().toString();
		// The user data can be null here, so the log line guards the read.
		final String userId = response.getUserData() == null ? null : response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

		switch (status) {
			case SUCCESSFUL:
				// Can fire onInitialized(true) if the purchasing user differs from the stored one.
				setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

				final Receipt receipt = response.getReceipt();
				Log.d(TAG,  "onPurchaseResponse: receipt json:" + receipt.toJSON());
				if (receipt.getProductType() == ProductType.ENTITLED) {
					// Only the SKU is known from the receipt, so price and currency are left
					// empty.
					_iapHandler.onPurchaseSuccess(new Product(receipt.getSku(), "", ""));
				} else { // Only entitled products are handled
					_iapHandler.onPurchaseFailure(receipt.getSku(), "not entitled product");
				}
				// Notify fulfillment status for all purchases. Fulfillment tells Amazon that your customer received their purchased content.
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				// Fulfillment was sent for both entitled and non-entitled receipts before this
				// break.
				break;

			case ALREADY_PURCHASED:
				// Treated as a successful purchase of the requested product.
				Log.i(TAG, "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
				// No receipt is read here, so the SKU comes from the saved purchaseProductId.
				_iapHandler.onPurchaseSuccess(new Product(purchaseProductId, "", ""));
				break;

			case INVALID_SKU:
				Log.d(TAG, "onPurchaseResponse: invalid SKU: " + purchaseProductId + "!  onProductDataResponse should have disabled buy button already.");
				// Uses the id saved by purchase; it is null if no purchase call came first.
				_iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
				// Sends the same message as the invalid-SKU case, so the message alone does not
				// tell the two apart.
				_iapHandler.onPurchaseFailure(purchaseProductId, "invalid product");
				break;
		}
		// Cleared after every handled status, so the next purchase call starts with no leftover
		// id.
		purchaseProductId = null;
	}

	/*
	 * Placeholder for server-side receipt validation; currently accepts every receipt.
	 */
	private boolean verifyReceiptFromYourService(String receiptId, UserData userData) {
		return true;
	}
}
