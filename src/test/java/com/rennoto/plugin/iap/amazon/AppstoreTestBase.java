package com.rennoto.plugin.iap.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;

import java.util.Date;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app started on the "amazon" platform, with the test playing the Appstore: it answers the client that the app
 * created with responses made by the SDK's own builders. The real SDK answers each request itself, as FAILED with no user
 * data, some seconds later; each test class has one test and a JVM of its own, so that late answer never lands in another test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppstoreTestBase {
    protected PurchasingListener store;

    @Before
    public void startAppOnAmazon() {
        // Set before the activity is built, since the client is picked when the app starts.
        ShadowIAP.targetPlatform = "amazon";
        ShadowIAP.products = new String[] {"level_pack", "coins"};
        Robolectric.buildActivity(AppActivity.class).setup();
        // The activity's client is the Appstore listener, so the test answers it directly as the
        // Appstore would.
        store = ReflectionHelpers.getStaticField(IAP.class, "_sClient");
        IAP.initIAP();
    }

    protected static RequestId request() {
        return new RequestId();
    }

    protected static UserData user(String userId) {
        // Every user here is in the same marketplace; only the user id varies.
        return new UserDataBuilder().setUserId(userId).setMarketplace("US").build();
    }

    protected static Receipt receipt(String sku, ProductType type) {
        return new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku).setProductType(type).setPurchaseDate(new Date()).build();
    }
}
