/*
 * Wraps the Android Billing Library's BillingClient behind the IIAP interface and reports every
 * outcome to an IIAPHandler. init builds a client and connects, then requestProducts caches the
 * returned SkuDetails. purchase uses those cached details to launch the billing flow, and the
 * result comes back through onPurchasesUpdated. handlePurchase verifies each purchase,
 * acknowledges it and adds it to a shared cache that restore refills and consumeAllPurchases
 * consumes. The client reference, the connection flag, the pending product id and both caches are
 * shared by every path. purchase can only launch a flow after requestProducts has stored at least
 * one product.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing PurchasesUpdatedListener lets createBillingClient register this object, so the
 * results of launched flows arrive in onPurchasesUpdated.
 */
public class AndroidIAPImpl implements IIAP, PurchasesUpdatedListener {
    public static final String TAG = "AndroidIAPImpl";
    /**
     * Static, so each constructor call overwrites it for all instances; verifyValidSignature reads
     * it for every purchase it checks.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;
    /**
     * Null until init runs, and null again after destroy ends a ready connection;
     * executeServiceRequest, requestProducts and consumePurchase rebuild it when they find it
     * null.
     */
    private BillingClient _billingClient;

    private final Context _context;

    /**
     * Set by purchase before the asynchronous flow starts, so onPurchasesUpdated can match the
     * returned purchases to it and then reset it to null.
     */
    private String purchaseProductId;

    private IIAPHandler _iapHandler;

    /**
     * Cache of verified purchases in the PURCHASED state, filled by handlePurchase, emptied only
     * by queryPurchases, and read by onPurchasesUpdated and consumeAllPurchases.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Last non-empty list from a successful requestProducts; purchase searches it by SKU.
     */
    private List<SkuDetails> mSkuDetails;

    /**
     * Becomes true only when setup reports OK, and false on a disconnect or whenever a readiness
     * check finds the client not ready.
     */
    private boolean mIsServiceConnected;

    /**
     * The constructor does not connect; init must be called before the client exists.
     */
    public AndroidIAPImpl(Context context, String publicKey, IIAPHandler iapHandler) {
        _iapHandler = iapHandler;
        _context = context;
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        Log.d(TAG, "Instance created");
    }

    /**
     * Pending purchases are allowed here, but handlePurchase skips anything not yet PURCHASED, so
     * they are not cached or reported until they complete.
     */
    private void createBillingClient() {
        _billingClient = BillingClient.newBuilder(_context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    @Override
    public void init() {
        Log.d(TAG, "Starting setup.");
        // onInitialized(true) is only reached when setup reports OK; any other setup result
        // produces no handler callback from init.
        localInit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                _iapHandler.onInitialized(true);
            }
        });
    }

    /**
     * Builds a fresh client on every call, replacing the reference to any earlier one, and then
     * connects it.
     */
    private void localInit(final Runnable executeOnSuccess) {
        createBillingClient();
        startServiceConnection(executeOnSuccess);
    }

    /**
     * Any non-OK setup result leaves mIsServiceConnected as it was and drops the runnable, so the
     * queued request never runs.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here; the next executeServiceRequest sees the cleared
                // flag and reconnects before running its request.
                mIsServiceConnected = false;
            }
        });
    }

    /** In order to make purchases, you need the billing client ready. This is a convenience method for us. When the billing client is <br />
     * ready, and if we're already connected to it, we can just run our processes. If there is no billing client (due to a recent <br />
     * dispose), then recreate it and fire the desired command. Otherwise, if there is a billing client that we aren't connected to, <br />
     * then we need to wait for it to connect THEN fire the command. */

    private void executeServiceRequest(final Runnable runnable) {
        // Three cases: no client means rebuild on the main thread and run after setup; connected
        // means run now on the caller's thread; a client that is not connected means reconnect and
        // run after setup.
        if (_billingClient == null) {
            // The billing client is recreated on the main thread
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(runnable);
                }
            });
        } else if (mIsServiceConnected) {
	        runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect & execute the runnable
            startServiceConnection(runnable);
        }
    }


    // region int billingClientInitTries

    /** This attribute is used to prevent us from running into a never-ending setup loop. If there is some reason that you are unable <br />
     * to load products/recover purchases/etc, then hopefully this counter will prevent some further damage. */

    private static int billingClientInitTries;
    // endregion


    @Override
    public void requestProducts(final String[] productIds) {
        Log.d(TAG, "requestProducts(" + productIds.toString() + ")");
        for (String productId : productIds) {
            Log.d(TAG, "requestProduct: " + productId);
        }

        // "inapp" restricts the query to one-time products, the same type that queryPurchases
        // lists.
        final List<String> list = Arrays.asList(productIds);
        final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(list).setType("inapp");

        // This path skips executeServiceRequest. It queries whenever a client object exists and
        // resets the retry counter that it shares with consumePurchase.
        if (_billingClient != null) {
            billingClientInitTries = 0;

            _billingClient.querySkuDetailsAsync(builder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.w(TAG, "Unsuccessful query for type: inapp. Error code: " + responseCode);

                                _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, error code: " + responseCode);
                                return;
                            }
                            // An OK response with a null or empty list triggers neither handler
                            // callback and leaves mSkuDetails unchanged.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                Product[] products = new Product[skuDetailsList.size()];
                                int count = 0;
                                mSkuDetails = skuDetailsList;
                                for (SkuDetails details : skuDetailsList) {
                                    Log.i(TAG, "Adding sku: " + details);
                                    // The Product carries the SKU and the store's formatted price
                                    // string; its third field is left empty.
                                    products[count] = new Product(details.getSku(), details.getPrice(), "");
                                    ++count;
                                }
                                _iapHandler.onRequestProductsSuccess(products);
                            }
                        }
                    });
        } else if (billingClientInitTries < 5) {
            ++billingClientInitTries;
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(new Runnable() {
                        @Override
                        public void run() {
                            requestProducts(productIds);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void purchase(final String productId) {
        Log.d(TAG, "purchase(" + productId + ")");
        // Stored before the asynchronous work so that both the launch result below and
        // onPurchasesUpdated can name the product.
        purchaseProductId = productId;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow.");
                // If requestProducts never delivered products, this block is skipped and no
                // handler callback is made.
                if (mSkuDetails != null && mSkuDetails.size() > 0) {
                    SkuDetails skuDetails = null;
                    for (SkuDetails details : mSkuDetails) {
                        if (details.getSku().equals(productId)) {
                            skuDetails = details;
                            break;
                        }
                    }
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                    // Readiness is checked again right before launching, because the runnable may
                    // run after a reconnect or on a client that has since dropped.
                    if (!mIsServiceConnected || _billingClient == null || !_billingClient.isReady()) {
                        mIsServiceConnected = false;
                        _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore fails, native api not ready");
                        return;
                    }
                    // The context is cast to Activity, so the constructor must receive an Activity
                    // or this line throws ClassCastException.
                    int responseCode = _billingClient.launchBillingFlow((Activity) _context, purchaseParams).getResponseCode();
                    // Only the launch status is handled here. On OK the real outcome arrives later
                    // through onPurchasesUpdated, and ITEM_ALREADY_OWNED is reported at once as a
                    // success with an empty price.
                    if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        _iapHandler.onPurchaseCanceled(purchaseProductId);
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, "", ""));
                    } else if (responseCode != BillingClient.BillingResponseCode.OK) {
                        _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, responseCode: " + responseCode);
                    }
                }
            }
        });
    }

    @Override
    public void restore() {
        Log.d(TAG, "restore()");
        // Restoring is the purchase query itself; all results and failures reach the handler
        // through queryPurchases.
        queryPurchases();
    }

    @Override
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // endConnection runs only on a ready client; a client that is not ready keeps its
        // reference. onDestroyed is called in either case.
        if (_billingClient != null && _billingClient.isReady()) {
            _billingClient.endConnection();
            _billingClient = null;
        }
        _iapHandler.onDestroyed();
    }

    /**
     * Runs the SKU query through executeServiceRequest, so the client is rebuilt or reconnected
     * first, and passes the raw result to the given listener without converting it to Products.
     */
    private void querySkuDetailsAsync(final String[] productIds, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(new ArrayList<>(Arrays.asList(productIds))).setType("inapp");

                // When the client is not ready, the handler's failure callback runs and the
                // listener is never called.
                if (!mIsServiceConnected || _billingClient == null || !_billingClient.isReady()) {
                    mIsServiceConnected = false;
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, native api not ready");
                    return;
                }
                _billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }

    /** Unlike querySkuDetailsAsync, which only returns the requested SKUs and their prices, this checks the actual purchases.<br />
     * Every owned purchase is acknowledged if needed, cached and reported to the handler as restored. */

    private void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // If the client is not ready, the handler gets onRestoreFailure and the cache is
                // left as it was.
                if (!mIsServiceConnected || _billingClient == null || !_billingClient.isReady()) {
                    mIsServiceConnected = false;
                    _iapHandler.onRestoreFailure("AndroidIAPImpl restore fails, native api not ready");
                    return;
                }
                // A synchronous query of the owned one-time purchases that the client has locally.
                Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String message = "Billing client was null or result code (" + purchasesResult.getResponseCode() + ") was bad - quitting";
                    Log.w(TAG, message);
                    _iapHandler.onRestoreFailure(message);
                } else {
                    Log.d(TAG, "Query inventory was successful.");

                    // Clearing first makes the cache hold only what this query returns, which also
                    // drops entries added earlier by onPurchasesUpdated.
                    mPurchases.clear();

                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        // handlePurchase filters as it goes, so pending or unverifiable purchases
                        // are neither cached nor reported below.
                        handlePurchase(purchase);
                    }

                    if (mPurchases != null) {
                        for (Purchase p : mPurchases) {
                            // Reports one product per cached purchase, then a single
                            // onRestoreSuccess once they have all been sent.
                            _iapHandler.onRestoreProduct(p.getSku());
                        }
                    }

                    _iapHandler.onRestoreSuccess();
                }
            }
        });
    }

    // When we see a purchase, we need to acknowledge it with _billingClient!!
    private void handlePurchase(Purchase purchase) {
        // A pending purchase stops here, so it is neither acknowledged nor cached.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase is not in the purchased state, skipping: " + purchase);
            return;
        }
        // A signature that fails verification, or an IOException while checking it, causes the
        // purchase to be skipped.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w(TAG, "Got a purchase with an invalid signature, skipping: " + purchase);
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        // Acknowledgement is asynchronous, and its result is only logged. The purchase is cached
        // whether or not the acknowledgement succeeds.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            _billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(TAG, "Acknowledged purchase: " + purchase);
                }
            });
        }

        // add to cache
        mPurchases.add(purchase);
    }

    // region boolean verifyValidSignature(String signedData, String signature)

    /** This verifies the signature of the server-generated information against the app's public key, so that a purchase can be<br />
     * (at least locally) validated as originating with the Google Play store.
     *
     * @param signedData The string JSON-formatted string that contains information regarding the transaction. It is signed!
     * @param signature The signature that has been generated based on that JSON "signedData", from which the signature can be regenerated <br />
     *         and compared.
     * @return True if the signature can be verified (and therefore deemed to be "valid"); false otherwise. */

    private boolean verifyValidSignature(String signedData, String signature) {
        // Sanity check that a real public key was supplied
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            // A key that still contains the marker text makes this throw an unchecked exception,
            // which propagates out of handlePurchase to whichever query or callback called it.
            throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // Security.verifyPurchase's boolean is returned as is; an IOException is logged and
            // counts as invalid.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
    // endregion

    // Overridden from parent classes

    /** Handle a callback that purchases were updated from the Billing library. The package will provide a list of updated purchases. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();

        Log.d(TAG, "onPurchasesUpdated(" + responseCode + purchases + ")");
        // ITEM_ALREADY_OWNED is handled like OK, so an owned item still runs through verification
        // and counts as a success.
        if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
            Boolean success = false;
            // The whole cache is scanned, so a matching purchase cached earlier by restore also
            // counts. Each matching entry triggers its own onPurchaseSuccess. For example, if
            // purchaseProductId is "gem" and a verified "gem" purchase is cached, the result is a
            // success; if that purchase failed verification, the result is onPurchaseFailure with
            // an empty message.
            for (Purchase p : mPurchases) {
                if (p.getSku().equals(purchaseProductId)) {
                    Log.d(TAG, "Purchase success: " + purchaseProductId);
                    _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, "", ""));
                    success = true;
                }
            }
            if (!success) {
                Log.d(TAG, "Purchase fail: " + purchaseProductId);
                _iapHandler.onPurchaseFailure(purchaseProductId, "");
            }
            // Cleared so that a later update is not credited to this product.
            purchaseProductId = null;
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // A cancel or error from an update that no purchase call started is only logged,
            // because there is no product id to report.
            if (purchaseProductId != null) {
                Log.d(TAG, "Purchase canceled: " + purchaseProductId);
                _iapHandler.onPurchaseCanceled(purchaseProductId);
            }
            purchaseProductId = null;
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            if (purchaseProductId != null) {
                _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, responseCode: " + responseCode);
            }
            purchaseProductId = null;
        }
    }

    private void consumePurchase(final Purchase purchase) {
        // Uses the same static retry counter as requestProducts: a client that exists resets it,
        // and a missing client allows up to 5 rebuilds before the request is dropped.
        if (_billingClient != null) {
            billingClientInitTries = 0;

            // Consumes by purchase token; the cached Purchase stays in mPurchases after the call.
            _billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // The consume result is not inspected; this callback only logs.
                    Log.d(TAG, "Consume purchase success: " + purchase.getSku());
                }
            });
        } else if (billingClientInitTries < 5) {
            ++billingClientInitTries;
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(new Runnable() {
                        @Override
                        public void run() {
                            consumePurchase(purchase);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void consumeAllPurchases() {
        // Consumes every cached purchase. The cache is not cleared, so consumed entries remain
        // until the next queryPurchases refills it.
        for (Purchase purchase : mPurchases) {
            consumePurchase(purchase);
        }
    }
}
