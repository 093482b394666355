/*
 * Answers restore requests as the Appstore, once with two entitled receipts and once with a
 * failure, and checks the callbacks.
 */
package com.rennoto.plugin.iap.amazon;

import static com.rennoto.plugin.iap.Callbacks.received;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.rennoto.plugin.iap.IAP;

import java.util.List;

import org.junit.Test;

public class AmazonRestoreTest extends AppstoreTestBase {
    @Test
    public void reportsEachReceiptThenSuccessOrTheFailure() {
        IAP.restore();
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(request())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user("alice"))
                .setReceipts(List.of(receipt("level_pack", ProductType.ENTITLED), receipt("bonus", ProductType.ENTITLED))).setHasMore(false).build());

        // alice is new on this first answer, so onInitialized true comes first, then one line per
        // receipt in list order, then the success.
        assertEquals(List.of("onInitialized true", "onRestoreProduct level_pack", "onRestoreProduct bonus", "onRestoreSuccess"), received());

        IAP.restore();
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(request())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.FAILED).build());
        // A failed answer carries no user data and gives only the failure line, with no
        // onInitialized.
        assertEquals(List.of("onRestoreFailure onPurchaseUpdatesResponse: failed, should retry request"), received());
    }
}
