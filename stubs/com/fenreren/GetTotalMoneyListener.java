/*
 * Stand-in for the offer-wall SDK's balance listener.
 */
package com.fenreren;

public interface GetTotalMoneyListener {
    void getTotalMoneySuccessed(String pointsName, long totalMoney);

    void getTotalMoneyFailed(String error);
}
