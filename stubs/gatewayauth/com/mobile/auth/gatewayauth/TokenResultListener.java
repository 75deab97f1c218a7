/*
 * Stand-in for the carrier one-tap login SDK (not served by any registry): the listener that
 * receives each environment check and token result as JSON text.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
