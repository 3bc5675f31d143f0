package com.mellador.inappsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local order store: each purchase from the moment it goes to verification, until it is
 * marked delivered (acknowledged) or consumed.
 */
public class OrderDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "inappsdk_orders.db";
    private static final String TABLE = "orders";

    public OrderDbHelper(Context context) {
        // Version 1. Raising it runs onUpgrade, which changes nothing.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // purchase_token is the key, so there is one row per Play purchase; both flags start at 0.
        db.execSQL("CREATE TABLE " + TABLE + " (purchase_token TEXT PRIMARY KEY, order_no TEXT, sku TEXT,"
                + " origin_json TEXT, signature TEXT, delivered INTEGER DEFAULT 0, consumed INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A purchase already kept is left as it is.
     */
    public void saveOrder(String orderNo, String token, String sku, String originalJson, String signature) {
        ContentValues values = new ContentValues();
        values.put("purchase_token", token);
        values.put("order_no", orderNo);
        values.put("sku", sku);
        values.put("origin_json", originalJson);
        values.put("signature", signature);
        // A second save with the same token keeps the first row, including its order_no.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * column is "delivered" or "consumed".
     */
    public void mark(String column, String token) {
        ContentValues values = new ContentValues();
        values.put(column, 1);
        // A token with no row updates nothing.
        getWritableDatabase().update(TABLE, values, "purchase_token = ?", new String[]{token});
    }

    /**
     * Orders neither delivered nor consumed, less those with one of the given tokens (which may be
     * null, or hold nulls).
     */
    public List<Order> queryUndelivered(String[] tokens) {
        // A null array skips nothing; List.contains uses equals, so null elements cause no error.
        List<String> skipped = tokens == null ? new ArrayList<String>() : Arrays.asList(tokens);
        List<Order> orders = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"purchase_token", "origin_json", "signature"},
                "delivered = 0 AND consumed = 0", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Tokens are filtered here in Java, not in SQL, so the list may be any length.
                if (!skipped.contains(cursor.getString(0))) {
                    Order order = new Order();
                    order.originPurchaseJson = cursor.getString(1);
                    order.signature = cursor.getString(2);
                    orders.add(order);
                }
            }
        } finally {
            cursor.close();
        }
        return orders;
    }
}
