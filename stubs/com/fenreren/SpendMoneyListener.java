/*
 * Stand-in for the offer-wall SDK's spending listener.
 */
package com.fenreren;

public interface SpendMoneyListener {
    void spendMoneySuccess(long remainingMoney);

    void spendMoneyFailed(String error);
}
