package com.ralvavan.dp.reader.model.layoutelements.specific;

/**
 * The theme of a definition card.
 */
public enum BayardType {
    DEFAULT
}
