// Stand-in for the game's C++ side of IAP's JNI methods: a Robolectric shadow of IAP that answers
// with what a test sets and records every callback, with its arguments, in order.
package com.rennoto.plugin.iap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

@Implements(IAP.class)
public class ShadowIAP {
	public static String targetPlatform;
	public static String applicationPublicKey;
	public static String[] products;
	/** Each callback as its name followed by its arguments. */
	public static final List<List<Object>> callbacks = new ArrayList<>();

	static {
		reset();
	}

	@Resetter
	public static void reset() {
		targetPlatform = "android";
		applicationPublicKey = "";
		products = new String[0];
		callbacks.clear();
	}

	/** Has Robolectric call the @Resetter between tests (listed in META-INF/services of the tests). */
	public static class Provider implements ShadowProvider {
		@Override
		public void reset(ClassTracker classTracker) {
			ShadowIAP.reset();
		}

		@Override
		public String[] getProvidedPackageNames() {
			return new String[0];
		}

		@Override
		public Collection<Map.Entry<String, String>> getShadows() {
			return Collections.emptyList(); // the shadow itself is listed in robolectric.properties
		}
	}

	private static void record(Object... callback) {
		callbacks.add(Arrays.asList(callback));
	}

	@Implementation
	protected static String getTargetPlatform() {
		return targetPlatform;
	}

	@Implementation
	protected static String getApplicationPublicKey() {
		return applicationPublicKey;
	}

	@Implementation
	protected static String[] getProducts() {
		return products;
	}

	@Implementation
	protected static void onInitialized(boolean success) {
		record("onInitialized", success);
	}

	@Implementation
	protected static void onPurchaseSuccess(Product product) {
		record("onPurchaseSuccess", product);
	}

	@Implementation
	protected static void onPurchaseFailure(String productId, String errorMessage) {
		record("onPurchaseFailure", productId, errorMessage);
	}

	@Implementation
	protected static void onPurchaseCanceled(String productId) {
		record("onPurchaseCanceled", productId);
	}

	@Implementation
	protected static void onRestoreProduct(String productId) {
		record("onRestoreProduct", productId);
	}

	@Implementation
	protected static void onRestoreSuccess() {
		record("onRestoreSuccess");
	}

	@Implementation
	protected static void onRestoreFailure(String errorMessage) {
		record("onRestoreFailure", errorMessage);
	}

	@Implementation
	protected static void onRequestProductsSuccess(int size, Product[] products) {
		record("onRequestProductsSuccess", size, products);
	}

	@Implementation
	protected static void onRequestProductsFailure(String errorMessage) {
		record("onRequestProductsFailure", errorMessage);
	}
}
