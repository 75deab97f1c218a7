/*
 * Receives the results WeChat sends back to the app. On creation and on each new intent, the
 * current intent is passed to WeChatApi.OnApiHandle with this activity as the event handler. A
 * login response is forwarded to WeChatApi.OnLogin and a share response to WeChatApi.OnShare, and
 * the activity then closes.
 */
package com.dalrevex.lxddz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velvano.wechat.WeChatApi;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "PluginSetWechat";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeChatApi.GetInstance().OnApiHandle(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent on the next line returns the new one, not
		// the intent that first created the activity.
		setIntent(intent);
		WeChatApi.GetInstance().OnApiHandle(getIntent(), this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, "WXEntry onResp");
		WeChatApi handle = WeChatApi.GetInstance();
		switch (resp.getType()) {
		case ConstantsAPI.COMMAND_SENDAUTH:
			// The cast holds because the type was checked as COMMAND_SENDAUTH.
			handle.OnLogin((SendAuth.Resp) resp);
			break;
		case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
			// A share's answer; other response types are ignored.
			handle.OnShare((SendMessageToWX.Resp) resp);
			break;

		default:
			break;
		}

		finish();
	}

}
