/*
 * Parses a title's server map into read-only fields. Strings are cast directly, so a non-string
 * value throws ClassCastException, and the products list is built through
 * ProductInfo.createProductInfos.
 */
package com.ralvavan.dp.connection.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A title (a publication) as the server describes it, with its products. "creationDate" is in seconds, as a string or a number.
 */
public final class TitleInfo {

    private String _id;
    private String _name;
    private String _description;
    private String _type;
    private String _languageCode;
    private String _periodicity;
    /**
     * Kept as whatever object the map holds, with no conversion.
     */
    private Object _metadata;
    private Date _creationDate;
    private boolean _enable;
    private List<ProductInfo> _products;

    @SuppressWarnings("unchecked")
    public TitleInfo(Map<String, Object> obVect) {
        _id = (String) obVect.get("id");
        _name = (String) obVect.get("name");
        _description = (String) obVect.get("description");
        _type = (String) obVect.get("type");
        _languageCode = (String) obVect.get("languageCode");
        _periodicity = (String) obVect.get("periodicity");
        _metadata = obVect.get("metadata");
        if (obVect.get("creationDate") != null) {
            // Multiplies seconds by 1000 to get the milliseconds that Date expects, so
            // "1500000000" becomes 1500000000000 ms; a non-numeric value throws
            // NumberFormatException.
            _creationDate = new Date(Long.parseLong(obVect.get("creationDate").toString()) * 1000);
        }
        // Only an explicit Boolean false disables the title; a missing key, null or the string
        // "false" all count as enabled.
        _enable = !Boolean.FALSE.equals(obVect.get("enable"));
        // A missing or null "products" key yields an empty list, which is why getProducts never
        // returns null.
        _products = ProductInfo.createProductInfos((List<Map<String, Object>>) obVect.get("products"));
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getType() {
        return _type;
    }

    public String getLanguageCode() {
        return _languageCode;
    }

    public String getPeriodicity() {
        return _periodicity;
    }

    public Object getMetadata() {
        return _metadata;
    }

    public Date getCreationDate() {
        return _creationDate;
    }

    public boolean isEnable() {
        return _enable;
    }

    /**
     * @return the products of the title, never null.
     */
    public List<ProductInfo> getProducts() {
        return _products;
    }
}
