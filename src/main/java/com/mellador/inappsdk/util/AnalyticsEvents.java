/*
 * Defines the event codes the SDK reports for item display, purchase, verification, restore, login
 * and ad configuration, and maps each code to a human-readable Chinese label in DESCRIPTIONS.
 * EventReporter.EventBuilder(String act) reads that map to fill in the description when none is
 * given, so a code added here without a map entry is reported with a null description.
 */
package com.mellador.inappsdk.util;

import java.util.HashMap;

public class AnalyticsEvents {
    public final static String PURCHASE_ITEM_SHOW = "purchase_item_show";//商品展示
    public final static String PURCHASE_ITEM_CLICK = "purchase_item_click";//商品点击
    public final static String PURCHASE_SHOW = "purchase_show";//付款弹窗展示
    public final static String PURCHASE_SUCCESS = "purchase_success";//购买成功
    public final static String PURCHASE_FAIL = "purchase_fail";//购买失败
    public final static String PURCHASE_CANCEL = "purchase_cancel";//取消购买
    public final static String PURCHASE_VERIFY_SUCCESS = "purchase_verify_success";//服务器校验成功
    public final static String PURCHASE_VERIFY_FAIL = "purchase_verify_fail";//服务器校验失败
    public final static String PURCHASE_ITEM_SOLD = "purchase_item_sold";//游戏发货
    /**
     * The restore, login and ad codes have no inline label; their labels exist only in
     * DESCRIPTIONS.
     */
    public final static String PURCHASE_RESTORE_CLICK = "purchase_restore_click";
    public final static String PURCHASE_RESTORE_SUCCESS = "purchase_restore_success";
    public final static String PURCHASE_RESTORE_FAIL = "purchase_restore_fail";
    public final static String USER_LOGIN = "user_login";
    public final static String AD_APPID = "ad_appid";
    /**
     * Filled once by the static block below when the class loads; keys are the constants above,
     * and values are the labels sent as the event's wds field.
     */
    public static HashMap<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        DESCRIPTIONS.put(PURCHASE_ITEM_SHOW, "商品展示");
        DESCRIPTIONS.put(PURCHASE_ITEM_CLICK, "商品点击");
        DESCRIPTIONS.put(PURCHASE_SHOW, "付款弹窗展示");
        DESCRIPTIONS.put(PURCHASE_SUCCESS, "购买成功");
        DESCRIPTIONS.put(PURCHASE_FAIL, "购买失败");
        DESCRIPTIONS.put(PURCHASE_CANCEL, "取消购买");
        DESCRIPTIONS.put(PURCHASE_VERIFY_SUCCESS, "服务器校验成功");
        DESCRIPTIONS.put(PURCHASE_VERIFY_FAIL, "服务器校验失败");
        DESCRIPTIONS.put(PURCHASE_ITEM_SOLD, "游戏发货");
        DESCRIPTIONS.put(PURCHASE_RESTORE_CLICK, "恢复购买入口点击");
        DESCRIPTIONS.put(PURCHASE_RESTORE_SUCCESS, "恢复购买成功");
        DESCRIPTIONS.put(PURCHASE_RESTORE_FAIL, "恢复购买失败");
        DESCRIPTIONS.put(USER_LOGIN, "活跃用户统计");
        DESCRIPTIONS.put(AD_APPID, "获取下发配置-广告AppID");
    }
}
