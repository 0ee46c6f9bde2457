/*
 * Stand-in for the offer-wall SDK's entry point and its server (an ad service): the server's
 * balance lives here, 0 unless a test sets it; nothing here awards points.
 */
package com.fenreren;

import android.content.Context;
import android.content.Intent;

public class Dianle {
    public static final String POINTS_NAME = "游戏币";

    /** The offer wall server's balance for this user. */
    public static long serverBalance = 0;

    public static Class<?> helpServiceClass = DianleOfferHelpService.class;

    static Context context;
    static String appId;
    static boolean updateOnlyWifi;

    public static void initDianleContext(Context ctx, String id) {
        context = ctx.getApplicationContext();
        appId = id;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void showOffers() {
        Intent intent = new Intent(context, DianleOfferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void getTotalMoney(GetTotalMoneyListener listener) {
        listener.getTotalMoneySuccessed(POINTS_NAME, serverBalance);
    }

    public static synchronized void spendMoney(int amount, SpendMoneyListener listener) {
        if (amount < 0 || amount > serverBalance) {
            listener.spendMoneyFailed("余额不足");
            return;
        }
        serverBalance -= amount;
        listener.spendMoneySuccess(serverBalance);
    }
}
