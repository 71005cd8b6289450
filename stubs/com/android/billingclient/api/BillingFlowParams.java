// Stand-in for Google Play Billing (com.android.billingclient.api), which is not served here.
package com.android.billingclient.api;

public class BillingFlowParams {
    private final SkuDetails skuDetails;
    private final String oldPurchaseToken;

    private BillingFlowParams(SkuDetails skuDetails, String oldPurchaseToken) {
        this.skuDetails = skuDetails;
        this.oldPurchaseToken = oldPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getOldPurchaseToken() {
        return oldPurchaseToken;
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String oldPurchaseToken;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Replaces the owned subscription oldSku, bought with purchaseToken. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
                this.oldPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldPurchaseToken);
        }
    }
}
