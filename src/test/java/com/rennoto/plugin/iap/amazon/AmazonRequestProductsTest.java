/*
 * Answers a product data request as the Appstore, once with one consumable and one entitled
 * product and once with a failure, and checks the callback lines.
 */
package com.rennoto.plugin.iap.amazon;

import static com.rennoto.plugin.iap.Callbacks.received;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.rennoto.plugin.iap.IAP;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AmazonRequestProductsTest extends AppstoreTestBase {
    /**
     * Title and description repeat the sku and the icon URL is empty; only sku, type and price
     * reach the assertions.
     */
    private static Product product(String sku, ProductType type, String price) {
        return new ProductBuilder().setSku(sku).setProductType(type).setPrice(price).setTitle(sku).setDescription(sku).setSmallIconUrl("").build();
    }

    @Test
    public void reportsTheEntitledProductsOnlyOrTheFailure() {
        IAP.requestProducts();
        Map<String, Product> products = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, so the response lists coins before level_pack.
        products.put("coins", product("coins", ProductType.CONSUMABLE, "$0.99"));
        products.put("level_pack", product("level_pack", ProductType.ENTITLED, "$2.99"));

        store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(request())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products).setUnavailableSkus(Collections.emptySet()).build());
        store.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(request())
                .setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());

        // Only level_pack, the ENTITLED product, is reported, with a count of 1; the consumable
        // coins is dropped, and the failure line names the callback and asks for a retry.
        assertEquals(List.of("onRequestProductsSuccess 1 level_pack=$2.99;",
                "onRequestProductsFailure onProductDataResponse: failed, should retry request"), received());
    }
}
