package com.mellador.inappsdk.db;

/**
 * A purchase kept in the local order store, as Play signed it, until it is delivered or consumed.
 */
public class Order {
    /**
     * Only the signed JSON and its signature are loaded; the token and SKU stay in the table.
     */
    public String originPurchaseJson;
    public String signature;
}
