/*
 * Stand-in for the offer-wall SDK's start-up task: it keeps the wall's setting that the points
 * dialog is shown before leaving a wall where nothing was earned.
 */
package com.fenreren;

import android.content.Context;

public class InitTask extends Thread {
    private final Context context;

    public InitTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        PrefsHelper.getInstance(context).putString("is_show_money_key", "true");
    }
}
