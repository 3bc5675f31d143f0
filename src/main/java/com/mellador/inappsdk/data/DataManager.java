/*
 * Holds the session state that login fills in, the user id and the server's product list, and
 * fronts the SQLite order store. Order writes and reads run on DbThreadPool; queryOrders posts
 * back to the main looper, so its callback runs on the main thread. Product lookups scan the
 * current list by SKU. setLogin and getUserId are package-private, so only classes in this package
 * set or read the user id.
 */
package com.mellador.inappsdk.data;

import android.os.Handler;
import android.os.Looper;

import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.db.Order;
import com.mellador.inappsdk.db.OrderDbHelper;
import com.mellador.inappsdk.util.DbThreadPool;
import com.mellador.inappsdk.util.GameEngineUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user and the products that the login returned, and the local order store, whose work runs
 * on DbThreadPool.
 */
public class DataManager {
    private static DataManager instance;

    /**
     * The helper takes GameEngineUtils' context when the singleton is first made, so getInstance
     * must not run before GameEngineUtils.setContext, which GoogleInAppSdk.init calls.
     */
    private final OrderDbHelper orderDb = new OrderDbHelper(GameEngineUtils.getContext());
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both are volatile because login replaces them on the main thread while pool threads and
     * request threads may read them; they stay empty until a login succeeds.
     */
    private volatile String userId = "";
    private volatile List<GameProduct> products = new ArrayList<>();

    public interface OrderListCallback {
        void onOrdersLoaded(List<Order> orders);
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    private DataManager() {
    }

    void setLogin(String userId, List<GameProduct> products) {
        this.userId = userId;
        this.products = products;
    }

    String getUserId() {
        return userId;
    }

    public List<GameProduct> getProducts() {
        return products;
    }

    /**
     * The SKUs keep the server's list order; before login the list is empty.
     */
    public List<String> getSkuList() {
        List<String> skus = new ArrayList<>();
        for (GameProduct product : products) {
            skus.add(product.getSku());
        }
        return skus;
    }

    /**
     * Returns the first product whose SKU is equal, or null for an unknown SKU or before login.
     */
    public GameProduct getProduct(String sku) {
        for (GameProduct product : products) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    /**
     * The product type's code, or "" for an unknown product or type.
     */
    public String getSkuType(String sku) {
        GameProduct product = getProduct(sku);
        // For example, a product with type code 2 gives "2", while code 7 matches no ProductType,
        // so getType is null and the result is "".
        return product == null || product.getType() == null ? "" : String.valueOf(product.getType().getCode());
    }

    /**
     * The call returns at once and the insert runs later on the pool thread; the helper leaves an
     * existing row with the same token unchanged.
     */
    public void saveOrder(final String orderNo, final String token, final String sku, final String originalJson, final String signature) {
        DbThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                orderDb.saveOrder(orderNo, token, sku, originalJson, signature);
            }
        });
    }

    public void markDelivered(String token) {
        mark("delivered", token);
    }

    public void markConsumed(String token) {
        mark("consumed", token);
    }

    /**
     * The column name goes straight into the helper's update; only the two fixed names above reach
     * it.
     */
    private void mark(final String column, final String token) {
        DbThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                orderDb.mark(column, token);
            }
        });
    }

    /**
     * Loads the undelivered orders, less those with the given tokens, and hands them to the
     * callback on the main thread.
     */
    public void queryOrders(final String[] tokens, final OrderListCallback callback) {
        DbThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Order> orders = orderDb.queryUndelivered(tokens);
                // The query runs on the pool thread; posting to the main-looper handler makes the
                // callback run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onOrdersLoaded(orders);
                    }
                });
            }
        });
    }
}
