/*
 * Connects to the Play Billing client at construction and starts a login whose success loads
 * product details and then runs a silent restore. Purchases come from onPurchasesUpdated or from
 * restore queries and go into three queues that are drained one at a time through messages on a
 * main-looper handler. Each queued purchase is saved locally when an order number is known,
 * verified by a server request, then acknowledged or consumed, and the result goes to the game
 * engine through GameEngineUtils.invokeCallback. The shared fields orderNo and pendingSku are set
 * when a billing flow launches and are read by later events and by verification. The processing
 * flag and failCount control when the drain loop starts and stops.
 */
package com.mellador.inappsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.mellador.inappsdk.GoogleInAppSdk;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.data.ConfigRequest;
import com.mellador.inappsdk.data.CreateOrderRequest;
import com.mellador.inappsdk.data.LoginRequest;
import com.mellador.inappsdk.data.UserReportRequest;
import com.mellador.inappsdk.data.VerifyGooglePayRequest;
import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.data.bean.RemoteOrder;
import com.mellador.inappsdk.data.bean.SkuDetail;
import com.mellador.inappsdk.db.Order;
import com.mellador.inappsdk.util.EventReporter;
import com.mellador.inappsdk.util.GameEngineUtils;
import com.mellador.inappsdk.util.LoadingDialog;
import com.mellador.inappsdk.util.Log;
import com.mellador.paysdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered as the billing client's listener, so purchase results arrive in onPurchasesUpdated;
 * it is also passed as the callback to CreateOrderRequest, LoginRequest and ConfigRequest.
 */
public class BillingManager2 implements PurchasesUpdatedListener, BillingManager,
        BillingManager.OrderCreateCallback, BillingManager.LoginCallback {
    private static final String TAG = BillingManager2.class.getName();
    /**
     * Built once in the constructor; most public methods return early while it exists but is not
     * ready.
     */
    private BillingClient billingClient;
    /**
     * May or may not be an Activity; onSkuOrderCreated uses it directly when it is one, and toasts
     * are skipped when it is null.
     */
    private Context context;

    // odd codes handle a queued purchase, even codes move on to the next queued one
    private static final int MSG_PROCESS_PENDING = 101;
    private static final int MSG_NEXT_PENDING = 102;
    private static final int MSG_PROCESS_RESTORED = 103;
    private static final int MSG_NEXT_RESTORED = 104;
    private static final int MSG_PROCESS_USER_RESTORED = 105;
    private static final int MSG_NEXT_USER_RESTORED = 106;
    /**
     * Uses the main looper with messageCallback, so queue steps, toasts and loading-dialog changes
     * all run in posting order on the main thread.
     */
    private Handler handler;

    /**
     * Each single call such as add or remove(0) on these wrappers is atomic; new purchases,
     * restored ones and user-requested restores each have their own queue.
     */
    private List<Purchase> pendingPurchases = Collections.synchronizedList(new ArrayList<>());
    private List<Purchase> restoredPurchases = Collections.synchronizedList(new ArrayList<>());
    private List<Purchase> userRestoredPurchases = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts empty, so findSkuDetails returns null until querySkuDetails succeeds and swaps in the
     * fetched list.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    /**
     * Takes one purchase per call, always draining pendingPurchases first, then restoredPurchases,
     * then userRestoredPurchases. The next purchase starts only when the current one posts a
     * MSG_NEXT_* message, so at most one purchase is in flight.
     */
    private void processNextPurchase() {
        // Failures are counted across the whole run and reset only here. For example, a purchase
        // that fails verification three times in a row goes back into pendingPurchases each time;
        // on the third pass this check resets the count and stops, and the purchase waits for the
        // next run.
        if (failCount >= 3) {
            failCount = 0;
            processing = false;
            finishPurchaseFlow();
            return;
        }
        if (pendingPurchases.size() > 0) {
            processing = true;
            Message message = handler.obtainMessage();
            message.what = MSG_PROCESS_PENDING;
            // remove(0) keeps each queue first-in first-out, and the purchase travels to
            // messageCallback in message.obj.
            message.obj = pendingPurchases.remove(0);
            handler.sendMessage(message);
        } else if (restoredPurchases.size() > 0) {
            processing = true;
            Message message = handler.obtainMessage();
            message.what = MSG_PROCESS_RESTORED;
            message.obj = restoredPurchases.remove(0);
            handler.sendMessage(message);
        } else if (userRestoredPurchases.size() > 0) {
            processing = true;
            Message message = handler.obtainMessage();
            message.what = MSG_PROCESS_USER_RESTORED;
            message.obj = userRestoredPurchases.remove(0);
            handler.sendMessage(message);
        } else {
            // Clearing the flag lets the next onPurchasesUpdated or restore start a new loop
            // through refreshThenProcess.
            processing = false;
            finishPurchaseFlow();
        }
    }

    /**
     * Maps the queue each purchase came from to handlePurchase's flags. Pending gives (false,
     * false), restored gives (true, false) and user-restored gives (true, true). Every MSG_NEXT_*
     * code just advances the loop. It returns false, so the handler's own handleMessage still runs
     * afterwards.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_PROCESS_PENDING:
                case MSG_PROCESS_RESTORED:
                case MSG_PROCESS_USER_RESTORED:
                    handlePurchase((Purchase) msg.obj, msg.what == MSG_PROCESS_RESTORED || msg.what == MSG_PROCESS_USER_RESTORED, msg.what == MSG_PROCESS_USER_RESTORED);
                    break;
                case MSG_NEXT_PENDING:
                case MSG_NEXT_RESTORED:
                case MSG_NEXT_USER_RESTORED:
                    processNextPurchase();
                    break;
            }
            return false;
        }
    };

    /**
     * Callers pass (false, true) for new purchases and (true, notifyUser) for restores. The
     * condition reduces to !restored || auto, so the loading dialog shows for new purchases and
     * for user restores, but not for silent ones.
     */
    private void refreshThenProcess(final boolean restored, final boolean auto) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!restored || restored && auto) {
                    showLoading();
                }
                processNextPurchase();
            }
        });
    }

    /**
     * The single exit point of the drain loop, reached when all queues are empty or after three
     * failures.
     */
    private void finishPurchaseFlow() {
        hideLoading();
    }

    public BillingManager2(Context context) {
        this.context = context;
        // Created before login() and the billing connection, because their callbacks post to this
        // handler.
        this.handler = new Handler(Looper.getMainLooper(), messageCallback);
        dataStore = DataManager.getInstance();
        login();
        // setListener(this) routes every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; after a disconnect the isReady guards make the purchase, restore and
                // query methods return early.
                Log.e(TAG, "onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The clear button is added only in test mode, after the connection is ready.
                    if (GoogleInAppSdk.getInstance().isEnableTest()) {
                        addClearButton();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The engine callback is posted so it runs on the main thread.
                            GameEngineUtils.invokeCallback("onBillingSetupFinished");
                        }
                    });

                } else {
                    Log.e(TAG, "onBillingSetupFinished, result = " + result.getResponseCode() + ",msg = " + result.getDebugMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any non-OK setup code is reported to the engine under this one name,
                            // with the code and message kept only in the log.
                            GameEngineUtils.invokeCallback("unSupportGoogleIab");
                        }
                    });

                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.e(TAG, billingResult.getResponseCode() + "===onPurchasesUpdated");
        // On OK the dialog stays up until the drain loop finishes; on other codes it is hidden at
        // the end of the else branch.
        showLoading();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is used as the product id here and in every
                // later step.
                String sku = purchase.getSkus().get(0);
                SkuDetails skuDetails = findSkuDetails(sku);
                new EventReporter.EventBuilder("purchase_success").addParam("pdi", sku)
                        .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                        .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                        .addParam("tab1", purchase.getOrderId())
                        .addParam("odn", orderNo).build().report();

            }
            // Queued behind any purchase still waiting; a loop that is already running picks these
            // up first, because pendingPurchases is always drained first.
            pendingPurchases.addAll(purchases);
            // Starting a second loop while one runs would put two purchases in flight, so the loop
            // starts only from idle.
            if (!processing) {
                refreshThenProcess(false, true);
            }
        } else {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                showToast(R.string.purchase_cancel);
                // pendingSku is set only by a successful launch; clearing it afterwards means the
                // cancel event is reported once per launch.
                if (!TextUtils.isEmpty(pendingSku)){
                    SkuDetails skuDetails = findSkuDetails(pendingSku);
                    new EventReporter.EventBuilder("purchase_cancel").addParam("pdi", pendingSku)
                            .addParam("pdt", DataManager.getInstance().getSkuType(pendingSku))
                            .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                            .addParam("odn", orderNo).build().report();
                    pendingSku = "";
                }

            }
            // Each failed purchase produces its own toast and event, with the response code in
            // tab1.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    String sku = purchase.getSkus().get(0);
                    SkuDetails skuDetails = findSkuDetails(sku);
                    showToast(R.string.purchase_fail);
                    new EventReporter.EventBuilder("purchase_fail").addParam("pdi", sku)
                            .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                            .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                            .addParam("tab1", billingResult.getResponseCode() + "")
                            .addParam("odn", orderNo).build().report();
                }
            }
            hideLoading();
        }
    }

    /**
     * The server creates an order for the product and calls back onSkuOrderCreated with it, or
     * with null on failure.
     */
    private void requestOrder(SkuDetails skuDetails) {
        new CreateOrderRequest(skuDetails, this).execute();
    }

    /**
     * The SKU of the last billing flow that launched, used to name the product in the cancel
     * event.
     */
    private String pendingSku = "";

    @Override
    public void onSkuOrderCreated(RemoteOrder order, final SkuDetails skuDetail) {
        // A null order means the server request failed; the dialog shown by launchPurchase is
        // hidden here.
        if (order == null) {
            showToast(R.string.network_error);
            hideLoading();
            return;
        }
        Activity activity = null;
        // launchBillingFlow needs an Activity; the given context is used if it is one, otherwise
        // the engine's activity.
        if (context != null && context instanceof Activity) {
            activity = (Activity) context;
        } else if (GameEngineUtils.getCurrentActivity() != null || GameEngineUtils.getActivity() != null) {
            activity = GameEngineUtils.getActivity();
        }
        if (activity == null) {
            return;
        }
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
        final BillingResult rst = billingClient.launchBillingFlow(activity, flowParams);
        if (rst.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            new EventReporter.EventBuilder("purchase_show").addParam("pdi", skuDetail.getSku())
                    .addParam("pdt", DataManager.getInstance().getSkuType(skuDetail.getSku()))
                    .addParam("pdn", skuDetail.getTitle()).build().report();
            // These two fields are set only on a successful launch and are read later by
            // onPurchasesUpdated and handlePurchase.
            pendingSku = skuDetail.getSku();
            orderNo = order.order_no;
        } else if (rst.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            showToast(R.string.already_owned);
        }
        // The Play purchase screen takes over from here, so the dialog from launchPurchase is
        // hidden whatever the launch result.
        hideLoading();
        Log.e(TAG, "launching billing,code=" + rst.getResponseCode());
    }

    /**
     * Singleton holding the configured products, the SKU list and the locally saved orders.
     */
    private DataManager dataStore;

    @Override
    public void restore(final boolean notifyUser) {
        if (billingClient != null && !billingClient.isReady()) {
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchasesList) {
                // The empty-list toast is checked before the response code, so it also appears
                // when an empty list comes with an error code.
                if (purchasesList.size() <= 0 && notifyUser) {
                    showToast(R.string.no_purchase_record);
                }
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Holds one slot per returned purchase, filled by position only for
                    // unacknowledged ones. For example, purchases [A unacked, B acked, C unacked]
                    // give [tokenA, null, tokenC]; with no purchases the array stays null.
                    String[] tokens = null;
                    if (purchasesList.size() > 0) {
                        tokens = new String[purchasesList.size()];
                        for (Purchase purchase : purchasesList) {
                            if (purchase.getSkus().size() > 0) {
                                boolean isNonConsumable = isNonConsumable(purchase.getSkus().get(0));
                                // Whichever isNonConsumable returns, an unacknowledged purchase is
                                // queued the same way. The distinction matters only later, in
                                // handlePurchase.
                                if (isNonConsumable && !purchase.isAcknowledged()) {
                                    tokens[purchasesList.indexOf(purchase)] = purchase.getPurchaseToken();
                                    if (notifyUser) {
                                        userRestoredPurchases.add(purchase);
                                    } else {
                                        restoredPurchases.add(purchase);
                                    }
                                } else if (!isNonConsumable && !purchase.isAcknowledged()) {
                                    tokens[purchasesList.indexOf(purchase)] = purchase.getPurchaseToken();
                                    if (notifyUser) {
                                        userRestoredPurchases.add(purchase);
                                    } else {
                                        restoredPurchases.add(purchase);
                                    }
                                } else if (notifyUser && isNonConsumable && purchase.isAcknowledged()) {
                                    // An acknowledged non-consumable is not queued; on a user
                                    // restore the engine is told directly that it is restored.
                                    new EventReporter.EventBuilder("purchase_restore_success").addParam("pdi", purchase.getSkus().get(0))
                                            .addParam("pdt", DataManager.getInstance().getSkuType(purchase.getSkus().get(0)))
                                            .addParam("tab1", purchase.getOrderId()).build().report();
                                    GameEngineUtils.invokeCallback("restoreSuccess", purchase.getSkus().get(0));
                                }
                            }
                        }
                        // The loop starts once after this batch is queued, and only from idle.
                        if (!processing) {
                            refreshThenProcess(true, notifyUser);
                        }
                    }
                    // Runs even when tokens is null; the stored orders it returns are rebuilt into
                    // purchases and queued the same way as the live ones.
                    dataStore.queryOrders(tokens, new DataManager.OrderListCallback() {
                        @Override
                        public void onOrdersLoaded(List<Order> orders) {
                            if (orders != null) {
                                if (orders.size() > 0) {
                                    for (Order order : orders) {
                                        try {
                                            // The Purchase constructor parses the saved JSON and
                                            // throws on malformed data; such an order is skipped
                                            // and the others are still queued.
                                            Purchase lost = new Purchase(order.originPurchaseJson, order.signature);
                                            if (notifyUser) {
                                                userRestoredPurchases.add(lost);
                                            } else {
                                                restoredPurchases.add(lost);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (!processing) {
                                        refreshThenProcess(true, notifyUser);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // A failed query is only reported; nothing is queued and the user gets no
                    // toast for the error.
                    new EventReporter.EventBuilder("purchase_restore_fail").addParam("tab1", result.getResponseCode() + "").build().report();
                }
            }
        });
    }

    // true for a known product that is not of the CONSUME type; such purchases are acknowledged instead of consumed
    private boolean isNonConsumable(String sku) {
        // An SKU not found among the configured products returns false, so it is handled as
        // consumable.
        List<GameProduct> products = dataStore.getProducts();
        for (GameProduct product : products) {
            if (sku.equals(product.getSku())) {
                // A product with no type counts as non-consumable, just like any type other than
                // CONSUME.
                return (product.getType() == null || product.getType() != GoogleInAppSdk.ProductType.CONSUME);
            }
        }
        return false;
    }

    private void handlePurchase(final Purchase purchase, final boolean restore, final boolean notify) {
        if (billingClient != null && !billingClient.isReady()) {
            return;
        }
        // Details can be null when the product list has not loaded; events then use an empty
        // title.
        final String sku = purchase.getSkus().get(0);
        final SkuDetails skuDetails = findSkuDetails(sku);
        final boolean isNonConsumable = isNonConsumable(sku);
            // For this branch, success ends in acknowledgePurchase. For !isNonConsumable, success ends
            // in consumePurchase. An acknowledged purchase in this branch is not verified again
            // and the loop just advances.
            if (isNonConsumable && !purchase.isAcknowledged()) {
                // The order is saved before verification, with the token, SKU, JSON and signature,
                // so that restore can later rebuild the purchase from the stored order.
                if (!TextUtils.isEmpty(orderNo)){
                    dataStore.saveOrder(orderNo, purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getOriginalJson(), purchase.getSignature());
                }
                // A non-null RemoteOrder in the callback means the server accepted the receipt;
                // reason is used only in the failure event.
                VerifyGooglePayRequest request = new VerifyGooglePayRequest(orderNo, purchase.getOriginalJson(), purchase.getSignature(), new BillingManager.PurchaseCallback() {
                    @Override
                    public void onPurchaseVerified(RemoteOrder order, String reason) {
                        if (order != null) {
                            showToast(R.string.purchase_success);
                            // Acknowledgement happens only after server verification, and it posts
                            // the next-queue message itself.
                            acknowledgePurchase(purchase, restore, notify);
                            new EventReporter.EventBuilder("purchase_verify_success").addParam("pdi", sku)
                                    .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                                    .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                    .addParam("odn", orderNo).build().report();
                        } else {
                            new EventReporter.EventBuilder("purchase_verify_fail").addParam("pdi", sku)
                                    .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                                    .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                    .addParam("tab1", reason)
                                    .addParam("odn", orderNo).build().report();
                            // The toast shows for new purchases and for user restores; a failure
                            // during a silent restore gives no toast.
                            if (notify || !restore) {
                                showToast(R.string.network_error);
                            }
                            // The purchase goes back into pendingPurchases whatever queue it came
                            // from, so the next step retries it at once until failCount reaches
                            // three.
                            failCount++;
                            pendingPurchases.add(purchase);
                            Message message = handler.obtainMessage();
                            // restore and notify map back to the NEXT code for the original queue.
                            // All three codes behave the same in messageCallback.
                            message.what = restore ? (notify ? MSG_NEXT_USER_RESTORED : MSG_NEXT_RESTORED) : MSG_NEXT_PENDING;
                            handler.sendMessage(message);
                        }
                    }
                });
                request.execute();
            } else if (!isNonConsumable) {
                // Same save-then-verify sequence as the non-consumable branch, ending in
                // consumePurchase on success.
                if (!TextUtils.isEmpty(orderNo)){
                    dataStore.saveOrder(orderNo, purchase.getPurchaseToken(), purchase.getSkus().get(0), purchase.getOriginalJson(), purchase.getSignature());
                }
                VerifyGooglePayRequest request = new VerifyGooglePayRequest(orderNo, purchase.getOriginalJson(), purchase.getSignature(), new BillingManager.PurchaseCallback() {
                    @Override
                    public void onPurchaseVerified(RemoteOrder order, String reason) {
                        if (order != null) {
                            showToast(R.string.purchase_success);
                            consumePurchase(purchase, restore, notify);
                            new EventReporter.EventBuilder("purchase_verify_success").addParam("pdi", sku)
                                    .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                                    .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                    .addParam("odn", orderNo).build().report();
                        } else {
                            new EventReporter.EventBuilder("purchase_verify_fail").addParam("pdi", sku)
                                    .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                                    .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                                    .addParam("tab1", reason)
                                    .addParam("odn", orderNo).build().report();
                            // Same toast rule as above: silent restores fail quietly.
                            if (notify || !restore) {
                                showToast(R.string.network_error);
                            }
                            // Same retry rule: requeued into pendingPurchases and counted toward
                            // the three-failure stop.
                            failCount++;
                            pendingPurchases.add(purchase);
                            Message message = handler.obtainMessage();
                            message.what = restore ? (notify ? MSG_NEXT_USER_RESTORED : MSG_NEXT_RESTORED) : MSG_NEXT_PENDING;
                            handler.sendMessage(message);
                        }
                    }
                });
                request.execute();
            } else {
                // Reached only for a non-consumable that is already acknowledged; nothing is
                // verified and the loop moves on.
                Message message = handler.obtainMessage();
                message.what = restore ? (notify ? MSG_NEXT_USER_RESTORED : MSG_NEXT_RESTORED) : MSG_NEXT_PENDING;
                handler.sendMessage(message);
            }

    }



    /**
     * Takes handlePurchase's restore and notify flags.
     */
    private void acknowledgePurchase(final Purchase purchase, final boolean restore, final boolean notify) {
        Log.e(TAG, "start ack,"+purchase.getSkus().get(0));
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                Log.e(TAG, "acknowledgePurchase: " + code + " " + msg);
                // Any code except ERROR marks the token delivered in the local store, including
                // non-OK codes other than ERROR.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ERROR) {
                    dataStore.markDelivered(purchase.getPurchaseToken());
                }
                // Only OK tells the engine, with the restore flag, so it can tell a fresh purchase
                // from a restored one.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GameEngineUtils.invokeCallback("purchaseSuccess", purchase.getSkus().get(0), restore);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    failCount++;
                    pendingPurchases.add(purchase);
                }
                // The next step is posted on every outcome, so the loop keeps going even after a
                // failure.
                Message message = handler.obtainMessage();
                message.what = restore ? (notify ? MSG_NEXT_USER_RESTORED : MSG_NEXT_RESTORED) : MSG_NEXT_PENDING;
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Mirrors acknowledgePurchase with consumeAsync. The token marked consumed is the one returned
     * by the library, and the same OK, ERROR and other-code rules apply.
     */
    private void consumePurchase(final Purchase purchase, final boolean restore, final boolean notify) {
        Log.e(TAG, "start consume,"+purchase.getSkus().get(0));
        final ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {

            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                Log.e(TAG, "onConsumeResponse, code=" + billingResult.getResponseCode() + ",token = " + outToken + ",ack = " + purchase.isAcknowledged());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ERROR) {
                    // Every code except ERROR marks the returned token consumed in the local
                    // store.
                    dataStore.markConsumed(outToken);
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GameEngineUtils.invokeCallback("purchaseSuccess", purchase.getSkus().get(0), restore);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    // ERROR puts the purchase back in pendingPurchases for a retry; other non-OK
                    // codes drop it.
                    failCount++;
                    pendingPurchases.add(purchase);
                }
                Message message = handler.obtainMessage();
                // Posted for every result, so the drain loop advances whatever the outcome.
                message.what = restore ? (notify ? MSG_NEXT_USER_RESTORED : MSG_NEXT_RESTORED) : MSG_NEXT_PENDING;
                handler.sendMessage(message);
            }
        };

        billingClient.consumeAsync(params, listener);
    }

    @Override
    public void launchPurchase(final String sku) {
        if (billingClient != null && !billingClient.isReady()) {
            return;
        }
        // Hidden on an empty details result or in onSkuOrderCreated.
        showLoading();

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     @Nullable List<SkuDetails> skuDetailsList) {
                        // The billing result code is not checked. Any non-empty list goes ahead; otherwise the
                        // loading dialog is hidden.
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            // One SKU was requested, so the first entry is taken as its details.
                            SkuDetails details = skuDetailsList.get(0);
                            new EventReporter.EventBuilder("purchase_item_click").addParam("pdi", details.getSku())
                                    .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                                    .addParam("pdn", details.getTitle())
                                    .addParam("tab1", details.getPrice()).build().report();
                            requestOrder(skuDetailsList.get(0));
                        } else {
                            hideLoading();
                        }
                    }
                });
    }

    /**
     * Read from billing callbacks and written on the handler thread, so it is volatile; it is true
     * while the drain loop has a purchase in flight.
     */
    private volatile boolean processing = false;

    /**
     * Counts verification, acknowledge and consume failures; processNextPurchase stops the loop at
     * three.
     */
    private int failCount = 0;

    @Override
    public void querySkuDetails(final boolean notify) {
        // Every configured SKU is queried as an in-app product.
        List<String> skuList = dataStore.getSkuList();
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull final BillingResult billingResult,
                                                     @Nullable final List<SkuDetails> skuDetailsList) {
                        // Posted so the cache swap and engine callbacks happen on the main thread,
                        // in order with the queue messages.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Replaces the whole cache, so SKUs missing from this response
                                    // are no longer found by findSkuDetails.
                                    BillingManager2.this.skuDetailsList = skuDetailsList;
                                    if (notify) {
                                        GameEngineUtils.invokeCallback("querySkuSuccess", toSkuJson(skuDetailsList));
                                    } else {
                                        BillingManager2.this.restore(false);
                                    }
                                } else if (notify) {
                                    GameEngineUtils.invokeCallback("querySkuFailed");
                                }
                            }
                        });


                    }
                });
    }

    /**
     * Builds the JSON array sent to the engine. For example, three returned details of which one
     * has no configured product give a two-element array, each element carrying the product type
     * code.
     */
    private String toSkuJson(List<SkuDetails> skuDetailsList) {

        List<SkuDetail> details = new ArrayList<>();
        for (SkuDetails skuDetails : skuDetailsList) {
            GameProduct product = dataStore.getProduct(skuDetails.getSku());
            if (product == null) {
                continue;
            }
            details.add(new SkuDetail(skuDetails.getSku(), skuDetails.
                    getPrice(), skuDetails.getTitle(), skuDetails.getDescription(), product.getType().getCode()));
        }
        // A new Gson instance turns the list into a JSON array string.
        return new Gson().toJson(details);
    }

    @Override
    public void destroy() {
        if (billingClient != null && !billingClient.isReady()) {
            return;
        }
        billingClient.endConnection();
    }

    @Override
    public void checkSkuPurchase(final String sku) {
        if (billingClient != null && !billingClient.isReady()) {
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchasesList) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    boolean findPurchase = false;
                    if (purchasesList != null) {
                        for (Purchase purchase : purchasesList) {
                            // Unacknowledged purchases of the same SKU do not count as owned here.
                            if (purchase.isAcknowledged() && purchase.getSkus().size() > 0 && purchase.getSkus().get(0).equals(sku)) {
                                findPurchase = true;
                                GameEngineUtils.invokeCallback("queryPurchaseResult", sku, true);
                                break;
                            }
                        }
                    }
                    if (!findPurchase) {
                        GameEngineUtils.invokeCallback("queryPurchaseResult", sku, false);
                    }
                } else {
                    GameEngineUtils.invokeCallback("queryPurchaseResult", sku, false);
                }
            }
        });
    }

    @Override
    public void login() {
        new LoginRequest(this).execute();
    }

    @Override
    public void requestConfig() {
        // Uses the engine's context rather than the field, and sends an empty source id when there
        // is no context.
        Context context = GameEngineUtils.getContext();
        String sourceId = "";
        if (context != null) {
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(GameEngineUtils.getContext().getPackageName(), PackageManager.GET_META_DATA);
                // The source id comes from the application's manifest meta-data key WONDER_SID;
                // any lookup exception leaves it empty.
                if (ai != null && ai.metaData != null && ai.metaData.containsKey("WONDER_SID")) {
                    sourceId = ai.metaData.getString("WONDER_SID");
                }
            } catch (Exception e) {
            }
        }
        new ConfigRequest(sourceId, this).execute();
    }

    /**
     * Posted to the handler so the toast is made on the main thread whatever thread calls it.
     */
    private void showToast(final int id) {
        if (context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Show and hide both go through the same handler, so a show posted before a hide always runs
     * first.
     */
    private void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance().showLoadingDialog(false);
            }
        });
    }

    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance().hideLoading();
            }
        });
    }

    /**
     * Set only after a successful launch and never cleared in this class, so restored purchases
     * are saved and verified with the last launched order number.
     */
    private String orderNo = "";

    @Override
    public void onLoginSuccess() {
        new EventReporter.EventBuilder("user_login").build().report();
        new UserReportRequest().execute();
        querySkuDetails(false);
    }

    @Override
    public void notifySold(String sku, boolean restore) {
        SkuDetails skuDetails = findSkuDetails(sku);
        new EventReporter.EventBuilder("purchase_item_sold").addParam("pdi", sku)
                .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                .addParam("tab1", restore ? "恢复购买发货" : "购买发货").build().report();
    }

    /**
     * Linear scan of the cached list; returns null when the SKU is absent or the cache is still
     * empty.
     */
    private SkuDetails findSkuDetails(String sku) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    @Override
    public void showProduct(String sku) {
        SkuDetails skuDetails = findSkuDetails(sku);
        new EventReporter.EventBuilder("purchase_item_show").addParam("pdi", sku)
                .addParam("pdt", DataManager.getInstance().getSkuType(sku))
                .addParam("pdn", skuDetails == null ? "" : skuDetails.getTitle())
                .addParam("tab1", skuDetails == null ? "" : skuDetails.getPrice()).build().report();
    }

    /**
     * Test-only button pinned to the top right of the engine activity's content view; after a
     * confirmation dialog it consumes every acknowledged purchase.
     */
    private void addClearButton() {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        if (GameEngineUtils.getActivity() == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // android.R.id.content is the activity's content root, which is a FrameLayout, so
                // the button overlays the game view.
                FrameLayout contentParent = GameEngineUtils.getActivity().findViewById(android.R.id.content);
                Button button = new Button(GameEngineUtils.getActivity());
                button.setText("清除");
                button.setPadding(0, 0, 0, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dialog = new AlertDialog.Builder(GameEngineUtils.getActivity())
                                .setMessage("点击确定将会清除非消耗型的购买记录").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        consumeAcknowledged();
                                        dialog.dismiss();
                                    }
                                }).setCancelable(true).create();
                        dialog.show();
                    }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                button.setLayoutParams(params);
                contentParent.addView(button);
            }
        });


    }

    /**
     * Consumes every acknowledged in-app purchase and toasts each result; the queues, the local
     * order store and the engine are left untouched.
     */
    private void consumeAcknowledged() {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchasesList) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchasesList.size() > 0) {
                        for (final Purchase purchase : purchasesList) {
                            // Unacknowledged purchases are skipped so the normal verification path
                            // can still handle them.
                            if (purchase.isAcknowledged()) {
                                final ConsumeParams params = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                ConsumeResponseListener listener = new ConsumeResponseListener() {

                                    @Override
                                    public void onConsumeResponse(final BillingResult billingResult, final String outToken) {
                                        if (context != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String msg = "consume " + purchase.getSkus().get(0)
                                                            + ", result:" + billingResult.getResponseCode()
                                                            + ", msg:" + billingResult.getDebugMessage();
                                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                };
                                billingClient.consumeAsync(params, listener);
                            }
                        }
                    }
                }
            }
        });
    }
}
