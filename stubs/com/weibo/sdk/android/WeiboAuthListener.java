/*
 * Stand-in for the Weibo SDK's sign-in listener: the two answers that SsoHandler gives.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onCancel();
}
