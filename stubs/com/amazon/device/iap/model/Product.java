// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.Product (not served here):
// a product of the stand-in store's catalog.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String title;
    private final String price;
    private final String description;

    public Product(String sku, ProductType productType, String title, String price, String description) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
