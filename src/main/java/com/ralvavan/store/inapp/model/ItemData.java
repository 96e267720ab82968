package com.ralvavan.store.inapp.model;

/**
 * A product of the store with its price, formatted in the user's currency.
 */
public class ItemData {

    private String _sku;
    private String _price;

    public ItemData(String sku, String price) {
        _sku = sku;
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
