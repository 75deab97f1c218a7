/*
 * Stand-in for the carrier one-tap login SDK (not served by any registry): the listener of a
 * prefetch, told the SIM's operator on success.
 */
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String msg);
}
