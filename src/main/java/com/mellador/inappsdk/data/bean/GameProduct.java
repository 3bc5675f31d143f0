package com.mellador.inappsdk.data.bean;

import com.mellador.inappsdk.GoogleInAppSdk;

/**
 * A product of the game, as the login response lists it: its SKU and its type's code.
 */
public class GameProduct {
    private String sku;
    /**
     * The raw code from the server; a missing type reads as 0, which no ProductType has, so
     * getType gives null.
     */
    private int type;

    public String getSku() {
        return sku;
    }

    /**
     * Null for a code that no ProductType has.
     */
    public GoogleInAppSdk.ProductType getType() {
        for (GoogleInAppSdk.ProductType productType : GoogleInAppSdk.ProductType.values()) {
            if (productType.getCode() == type) {
                return productType;
            }
        }
        return null;
    }
}
