package com.mellador.inappsdk.data.bean;

/**
 * One product in the JSON list that querySkuSuccess hands the game.
 */
public class SkuDetail {
    /**
     * Gson writes these fields by name, so these names are the keys in the JSON the game gets.
     */
    private String sku;
    private String price;
    private String title;
    private String description;
    private int type;

    public SkuDetail(String sku, String price, String title, String description, int type) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
