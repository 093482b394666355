/*
 * Runs the Google Play client against the in-memory BillingClient stub and checks the callback
 * lines the native side would get. Each test gets a new RSA key pair whose public half is the
 * app's key, a store selling coins and gems, and an app product list that also names unknown,
 * which the store lacks. A flow is paid only after payNextFlow, and its purchase is signed with
 * the key given there.
 */
package com.rennoto.plugin.iap.android;

import static com.rennoto.plugin.iap.Callbacks.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.ShadowIAP;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidIAPTest {
    private KeyPair appKey;
    private ActivityController<AppActivity> app;

    @Before
    public void startApp() throws Exception {
        appKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ShadowIAP.applicationPublicKey = Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP);
        ShadowIAP.products = new String[] {"coins", "gems", "unknown"};
        // The stub's store lives in static fields, so it is emptied before each test.
        BillingClient.resetStore();
        BillingClient.addProduct("coins", "$0.99");
        BillingClient.addProduct("gems", "$1.99");
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private void initAndRequestProducts() {
        IAP.initIAP();
        IAP.requestProducts();
        // The lines from init and the product request are drained, so buy returns only the
        // purchase's own lines.
        received();
    }

    private List<String> buy(String productId) {
        IAP.purchase(productId);
        return received();
    }

    @Test
    public void initialisesTheBillingClient() {
        IAP.initIAP();

        assertEquals(List.of("onInitialized true"), received());
    }

    @Test
    public void requestsTheCatalogueProductsBeforeAndAfterInit() {
        IAP.requestProducts();
        // requestProducts answers even before initIAP; unknown has no details, so the count is 2.
        assertEquals(List.of("onRequestProductsSuccess 2 coins=$0.99;gems=$1.99;"), received());

        IAP.initIAP();
        IAP.requestProducts();
        assertEquals(List.of("onInitialized true", "onRequestProductsSuccess 2 coins=$0.99;gems=$1.99;"), received());
    }

    @Test
    public void paidPurchaseSucceedsAndIsAcknowledged() {
        initAndRequestProducts();

        BillingClient.payNextFlow(appKey.getPrivate());
        assertEquals(List.of("onPurchaseSuccess gems="), buy("gems"));
        assertTrue(BillingClient.ownedPurchases().get(0).isAcknowledged());

        // gems is owned now, so the stub answers ITEM_ALREADY_OWNED, which the client still
        // reports as a success.
        assertEquals("already owned", List.of("onPurchaseSuccess gems="), buy("gems"));
    }

    @Test
    public void purchaseIsCanceledOrRefused() throws Exception {
        initAndRequestProducts();

        // No payNextFlow was called, so the stub's flow answers USER_CANCELED.
        assertEquals("the user does not pay", List.of("onPurchaseCanceled coins"), buy("coins"));

        BillingClient.payNextFlow(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        // The purchase is paid but its signature fails under the app key, giving a failure with an
        // empty message.
        assertEquals("signed with another key", List.of("onPurchaseFailure coins "), buy("coins"));

        // unknown got no sku details, and the stub answers a flow without them with
        // DEVELOPER_ERROR, which is 5.
        assertEquals("no product details", List.of("onPurchaseFailure unknown AndroidIAPImpl restore failure, responseCode: 5"), buy("unknown"));
    }

    @Test
    public void restoresOwnedPurchasesWithAValidSignature() throws Exception {
        initAndRequestProducts();
        IAP.restore();
        assertEquals("nothing owned", List.of("onRestoreSuccess"), received());

        BillingClient.payNextFlow(appKey.getPrivate());
        buy("gems");
        // coins is owned but signed with another key, so restore reports gems alone.
        BillingClient.payNextFlow(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        buy("coins");
        IAP.restore();

        assertEquals(List.of("onRestoreProduct gems", "onRestoreSuccess"), received());
    }

    @Test
    public void consumesAllPurchases() {
        initAndRequestProducts();
        BillingClient.payNextFlow(appKey.getPrivate());
        buy("gems");

        // Consuming removes every owned purchase from the stub, so the later restore finds
        // nothing.
        IAP.consumeAllPurchases();
        assertTrue(BillingClient.ownedPurchases().isEmpty());

        IAP.restore();
        assertEquals(List.of("onRestoreSuccess"), received());
    }

    @Test
    public void destroyEndsTheConnectionAndAPurchaseConnectsAgain() {
        initAndRequestProducts();
        // The BillingClient is read from the private _billingClient field of the installed client.
        BillingClient client = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(IAP.class, "_sClient"), "_billingClient");

        app.pause().stop().destroy();
        assertFalse(client.isReady());

        BillingClient.payNextFlow(appKey.getPrivate());
        // After the connection ended, a purchase still succeeds, so the client connects again on
        // demand.
        assertEquals(List.of("onPurchaseSuccess gems="), buy("gems"));
    }
}
