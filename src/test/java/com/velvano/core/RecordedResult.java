package com.velvano.core;

/** Keeps what the engine's bridge would receive. */
public class RecordedResult implements IPluginSetCallback {
    public String success;
    public Integer code;

    @Override
    public void onSuccess(String result) {
        success = result;
    }

    @Override
    public void onFailed(int code, String msg) {
        this.code = code;
    }
}
