/*
 * Receives the result of a plugin call. The engine's bridge hands in its implementation; onSuccess
 * takes the result text (usually JSON) and onFailed an error code with a message.
 */
package com.velvano.core;

public interface IPluginSetCallback {
    void onSuccess(String result);

    void onFailed(int code, String msg);
}
