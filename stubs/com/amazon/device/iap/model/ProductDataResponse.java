// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.ProductDataResponse (not served here).
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** The found products by sku. */
    public Map<String, Product> getProductData() {
        return productData;
    }
}
