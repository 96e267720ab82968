package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A product of a title as the server describes it: a single issue or a subscription, with the subscription offers of its family.
 */
public final class ProductInfo {

    private String _productId;
    private String _sku;
    private String _label;
    private ProductKind _kind;
    private String _subscriptionInterval;
    private String _typeOfIssue;
    private String _price;
    private List<ProductInfo> _subscriptionProducts;

    @SuppressWarnings("unchecked")
    public ProductInfo(Map<String, Object> obVect) {
        _productId = (String) obVect.get("productId");
        _sku = (String) obVect.get("sku");
        _label = (String) obVect.get("label");
        _kind = ProductKind.getProductKind((String) obVect.get("kind"));
        _subscriptionInterval = (String) obVect.get("subscriptionInterval");
        _typeOfIssue = (String) obVect.get("typeOfIssue");
        _price = obVect.get("price") != null ? obVect.get("price").toString() : null;
        if (obVect.get("subscriptionProducts") != null) {
            _subscriptionProducts = createProductInfos((List<Map<String, Object>>) obVect.get("subscriptionProducts"));
        }
    }

    /**
     * @return the products of a list of product maps, an empty list when there is none.
     */
    static List<ProductInfo> createProductInfos(List<Map<String, Object>> productsData) {
        List<ProductInfo> products = new ArrayList<ProductInfo>();
        if (productsData != null) {
            for (Map<String, Object> productData : productsData) {
                products.add(new ProductInfo(productData));
            }
        }
        return products;
    }

    public String getProductId() {
        return _productId;
    }

    public String getSku() {
        return _sku;
    }

    public String getLabel() {
        return _label;
    }

    public ProductKind getKind() {
        return _kind;
    }

    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    public String getTypeOfIssue() {
        return _typeOfIssue;
    }

    public String getPrice() {
        return _price;
    }

    /**
     * @return the subscription offers of this product, null when it has none.
     */
    public List<ProductInfo> getSubscriptionProducts() {
        return _subscriptionProducts;
    }
}
