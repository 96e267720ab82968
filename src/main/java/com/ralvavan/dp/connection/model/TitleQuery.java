package com.ralvavan.dp.connection.model;

import java.util.Date;
import java.util.HashMap;

/**
 * A query of the last issues of a title: at most maxNumber issues, published since fromDate (any date when null).
 */
public final class TitleQuery {

    private String _titleId;
    private int _maxNumber;
    private Date _fromDate;

    public TitleQuery(String titleId, int maxNumber, Date fromDate) {
        _titleId = titleId;
        _maxNumber = maxNumber;
        _fromDate = fromDate;
    }

    /**
     * @return the query as sent to the server, null when it has no title.
     */
    public HashMap<String, Object> toHashMap() {
        if (_titleId == null) {
            return null;
        }
        HashMap<String, Object> query = new HashMap<String, Object>();
        query.put("titleId", _titleId);
        query.put("maxNumber", _maxNumber);
        if (_fromDate != null) {
            query.put("fromDate", _fromDate.getTime() / 1000);
        }
        return query;
    }
}
