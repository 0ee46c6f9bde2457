/*
 * Stand-in for the offer-wall SDK's notice: a toast through the wall's toast handler.
 */
package com.fenreren;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class NoticeToast {
    private final Handler handler;

    public NoticeToast(Context context, Handler handler) {
        this.handler = handler;
    }

    public void show(String notice, int seconds) {
        Message msg = handler.obtainMessage(7);
        msg.getData().putString("toast", notice);
        handler.sendMessage(msg);
    }
}
