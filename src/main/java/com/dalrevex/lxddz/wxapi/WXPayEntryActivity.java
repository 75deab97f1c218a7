package com.dalrevex.lxddz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velvano.wechat.WeChatApi;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "PluginSetWechat";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatApi.GetInstance().OnApiHandle(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent first, because the next line reads it back through getIntent.
        setIntent(intent);
        WeChatApi.GetInstance().OnApiHandle(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "WXPayEntry onResp");
        WeChatApi handle = WeChatApi.GetInstance();
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                // The cast is valid only because the type was checked as COMMAND_PAY_BY_WX.
                handle.OnPay((PayResp) resp);
                break;

            default:
                break;
        }
        // Closes the activity whatever the response type was.
        finish();
    }

}
