package com.rennoto.plugin.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rennoto.plugin.Platform;
import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import java.lang.reflect.Method;

/**
 * Static bridge called from native code. init must run before any command, because every command
 * uses the client and context it sets.
 */
public class IAP {
	private static final String TAG = "IAP";

	private IAP() {

	}

	/**
	 * The context must be an Activity, because runOnMainThread casts it to post work onto the UI
	 * thread.
	 */
	public static void init(Context context) {
		Log.d(TAG, "IAP::init (java)");

		_sContext = context;

		Log.d(TAG, "IAP " + getTargetPlatform() + " starting.");

		try {
			// Found by reflection so any Context type can be passed. When the method is absent the
			// field stays null and callbacks run on the UI thread instead.
			_reflectRunOnGLThread = _sContext.getClass().getMethod("runOnGLThread", new Class[] { Runnable.class });
		}
		catch(Exception ex) {
			Log.d(TAG, "Context class has no method: 'runOnGLThread'. All methods will run in main thread.");
		}

		_sHandler = new IAPHandlerImpl();
		
		// Only the exact text "amazon" selects the Amazon client; any other value falls back to
		// Android billing.
		if (getTargetPlatform().equals(Platform.AMAZON.toString())) {
			_platform = Platform.AMAZON;
			_sClient = new AmazonIAPImpl(_sContext, _sHandler);
		} else {
			_platform = Platform.ANDROID;
			// The public key is fetched from native code only for the Android client.
			_sClient = new AndroidIAPImpl(_sContext, getApplicationPublicKey(), _sHandler);
		}
	}

	/**
	 * Sends work to the GL thread when the context provides one. If the reflective call throws,
	 * the runnable still runs on the UI thread.
	 */
	public static void runOnGLThread(final Runnable runnable) {
		if(_reflectRunOnGLThread != null) {
			try {
				_reflectRunOnGLThread.invoke(_sContext, runnable);
			}
			catch(Exception ex) {
				runOnMainThread(runnable);
			}
		}
		else {
			runOnMainThread(runnable);
		}
	}

	/**
	 * Before init the context is null, so the runnable runs synchronously on the caller's thread.
	 */
	public static void runOnMainThread(final Runnable runnable) {
		if (_sContext != null) {
			((Activity) _sContext).runOnUiThread(runnable);
		}
		else {
			Log.d(TAG, "Runnable executed in current thread.");
			runnable.run();
		}
	}

	/**
	 * [JNI COMMAND] Initializes the iap client on the main thread.
	 */
	public static void initIAP() {
		Log.d(TAG, "initIAP");

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				_sClient.init();
			}
		});
	}

	/**
	 * [JNI COMMAND] Stops the iap object service.
	 */
	public static void destroy() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "destroy()");

                // The null check lets destroy be called before init without throwing.
                if(_sClient != null) _sClient.destroy();
            }
        });
    }

	public static void requestProducts() {
		Log.d(TAG, "requestProducts");

		// Runs on the caller's thread; it is not posted to the UI thread as purchase is.
		_sClient.requestProducts(getProducts());
	}

	public static void purchase(final String productId) {
		Log.d(TAG, "purchase("+ productId + ")");

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				_sClient.purchase(productId);
			}
		});
	}

	/**
	 * For Android use only
     */
	public static void consumeAllPurchases() {
		// The Amazon client implements this as a no-op.
		Log.d(TAG, "Consume all purchases");
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				_sClient.consumeAllPurchases();
			}
		});
	}

	public static void restore() {
		Log.d(TAG, "restore()");

		// Runs on the caller's thread; it is not posted to the UI thread.
		_sClient.restore();
	}

	/**
	 * [JNI COMMAND for Android Only] Returns the application's public key so iap can interact with Android's billing service
	 *
	 * @return android public key
	 */
	private static native String getApplicationPublicKey();

	/**
	 * [JNI COMMAND] Returns the list of product ids in game
	 *
	 * @return list of product ids
	 */
	private static native String[] getProducts();

	/**
	 * [JNI COMMAND] Notifies the client that the iap service was initialized.
	 *
	 * @param success true if init OK else otherwise
     */
	private static native void onInitialized(boolean success);

	/**
	 * [JNI COMMAND] Return the Product to client.
	 * 
	 * @param product
	 */
	private static native void onPurchaseSuccess(Product product);

	/**
	 * [JNI COMMAND] Return an error message to the client.
	 *
	 * @param productId
	 * @param errorMessage
	 */
	private static native void onPurchaseFailure(String productId, String errorMessage);

	/** 
	 * [JNI COMMAND] Return the productId when user canceled purchase.
	 * 
	 * @param productId
	 */
	private static native void onPurchaseCanceled(String productId);

	/**
	 * [JNI COMMAND] Return the product id that has been restored by iap.
	 *
	 * @param productId
     */
	private static native void onRestoreProduct(String productId);

	/**
	 * [JNI COMMAND] Return successfully finished restore call.
     */
	private static native void onRestoreSuccess();

	/**
	 * [JNI COMMAND] return an error message to the client
	 *
	 * @param errorMessage
     */
	private static native void onRestoreFailure(String errorMessage);

	/**
	 * [JNI COMMAND] Return the list of products to client
	 *
	 * @param size the number of Product objects
	 * @param products the Product objects
     */
	private static native void onRequestProductsSuccess(int size, Product[] products);

	/**
	 * [JNI COMMAND] Return an error message to the client.
	 *
	 * @param errorMessage
	 */
	private static native void onRequestProductsFailure(String errorMessage);

	/**
	 * [JNI COMMAND] Check platform Android or Amazon.
	 * 
	 * @return the target platform
	 */
	public static native String getTargetPlatform();

	/** 
	 * [JNI COMMAND] Notifies the client that the iap service was destroyed.
	 */
	private static native void onDestroyed();

	/**
	 * Null until init is called.
	 */
	protected static Context _sContext;
	protected static IIAP _sClient;
	protected static IIAPHandler _sHandler;
    /**
     * Null when the context has no runOnGLThread(Runnable). Callbacks then fall back to the UI
     * thread.
     */
    protected static Method _reflectRunOnGLThread;

	protected static Platform _platform;

    /**
	 * Inner class of IAPHandler. It is used to receive messages from the IIAP client and execute them on the GL thread.
     */
	private static class IAPHandlerImpl implements IIAPHandler {
		/**
		 * Each callback is handed to runOnGLThread before calling native code, so native handlers
		 * run on the GL thread when one exists.
		 */
		public void onInitialized(final boolean success) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onInitialized(success);
                }
            });
        }

		public void onPurchaseSuccess(final Product product) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onPurchaseSuccess(product);
				}
			});
		}

		public void onPurchaseFailure(final String productId, final String errorMessage) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onPurchaseFailure(productId, errorMessage);
				}
			});
		}

		public void onPurchaseCanceled(final String productId) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onPurchaseCanceled(productId);
				}
			});
		}

		public void onRestoreProduct(final String productId) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onRestoreProduct(productId);
				}
			});
		}

		public void onRestoreSuccess() {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onRestoreSuccess();
				}
			});
		}

		public void onRestoreFailure(final String errorMessage) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onRestoreFailure(errorMessage);
				}
			});
		}

		public void onRequestProductsSuccess(final Product[] products) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The length is passed separately for the native side; an empty array gives
					// size 0.
					IAP.onRequestProductsSuccess(products.length, products);
				}
			});
		}

		public void onRequestProductsFailure(final String errorMessage) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					IAP.onRequestProductsFailure(errorMessage);
				}
			});
		}

		public void onDestroyed() {

		}
	}
}
