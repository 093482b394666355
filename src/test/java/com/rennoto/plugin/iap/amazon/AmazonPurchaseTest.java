/*
 * Buys through IAP.purchase and answers each request as the Appstore, checking the callback line
 * for each status and product type.
 */
package com.rennoto.plugin.iap.amazon;

import static com.rennoto.plugin.iap.Callbacks.received;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.rennoto.plugin.iap.IAP;

import java.util.List;

import org.junit.Test;

public class AmazonPurchaseTest extends AppstoreTestBase {
    /**
     * FAILED answers carry no user data; the others come from alice.
     */
    private List<String> buy(String productId, PurchaseResponse.RequestStatus status, Receipt receipt) {
        IAP.purchase(productId);
        store.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(request()).setRequestStatus(status)
                .setUserData(status == PurchaseResponse.RequestStatus.FAILED ? null : user("alice")).setReceipt(receipt).build());
        return received();
    }

    @Test
    public void reportsWhatTheAppstoreAnswers() {
        // The first answer with user data also reports onInitialized true for the new user alice;
        // nothing follows '=' because the reported product's price is empty.
        assertEquals(List.of("onInitialized true", "onPurchaseSuccess level_pack="),
                buy("level_pack", PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("level_pack", ProductType.ENTITLED)));
        // A consumable receipt is refused even with a SUCCESSFUL status.
        assertEquals(List.of("onPurchaseFailure coins not entitled product"),
                buy("coins", PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("coins", ProductType.CONSUMABLE)));
        // ALREADY_PURCHASED counts as a success without a receipt, while FAILED is reported with
        // the same text as INVALID_SKU.
        assertEquals(List.of("onPurchaseSuccess level_pack="), buy("level_pack", PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
        assertEquals(List.of("onPurchaseFailure gold invalid product"), buy("gold", PurchaseResponse.RequestStatus.INVALID_SKU, null));
        assertEquals(List.of("onPurchaseFailure level_pack invalid product"), buy("level_pack", PurchaseResponse.RequestStatus.FAILED, null));
    }
}
