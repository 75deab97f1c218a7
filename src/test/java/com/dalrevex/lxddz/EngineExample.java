/*
 * The start: plays the game engine's part under Robolectric, with the WeChat app stand-in answering
 * and the phone-number auth stand-in's login page pressed as a user would. Not one of the tests;
 * run it with: mvn test -Dtest=EngineExample
 */
package com.dalrevex.lxddz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.WeChatAppStandIn;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.velvano.alicloud.phoneauth.PhoneNumberHelper;
import com.velvano.core.IPluginSetCallback;
import com.velvano.wechat.WeChatApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /** The engine's bridge: prints each result. */
    static IPluginSetCallback printer(final String job) {
        return new IPluginSetCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println(job + " onSuccess: " + result);
            }

            @Override
            public void onFailed(int code, String msg) {
                System.out.println(job + " onFailed: " + code + " " + msg);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeChatAppStandIn.install();

        WeChatApi.GetInstance().InitApi(activity, "wx_example_app");
        WeChatApi.GetInstance().Login(printer("WeChat Login"));
        Intent request = WeChatAppStandIn.nextRequest();
        WeChatAppStandIn.answer(request, BaseResp.ErrCode.ERR_OK);

        PhoneNumberHelper.InitSdk(activity, "example-app-info", printer("Phone InitSdk"));
        shadowOf(Looper.getMainLooper()).idle();
        PhoneNumberHelper.Login(activity, printer("Phone Login"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
