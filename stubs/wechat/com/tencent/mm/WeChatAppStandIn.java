/*
 * Stand-in for the WeChat app, which these machines lack; it plays WeChat under Robolectric for the
 * tests and the example. install() puts package com.tencent.mm, with WeChat's signing certificate,
 * into Robolectric's package manager. nextRequest() takes the request that the open SDK sent by
 * starting a WeChat activity, and answer() replies to it as the user's choice in WeChat says:
 * a response built from the request, sent back through the SDK's own channel to the app's wxapi
 * activity, which is then started with that intent as a phone would.
 */
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;

public class WeChatAppStandIn {

    public static final String PACKAGE = "com.tencent.mm";

    /**
     * Installs WeChat as the SDK checks it: its signing certificate, and the entry that WeChat
     * publishes for pay requests.
     */
    public static void install() throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
    }

    /**
     * The next request sent to WeChat since the last call, or null when none was sent.
     */
    public static Intent nextRequest() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                // A copy: the SDK sends through one PendingIntent that its next request updates.
                return new Intent(intent);
            }
        }
        return null;
    }

    /**
     * Answers the request with errCode (BaseResp.ErrCode.ERR_OK, ERR_USER_CANCEL or another) and
     * returns the app's activity that received the answer.
     */
    public static Activity answer(Intent request, int errCode) throws ClassNotFoundException {
        Bundle extras = request.getExtras();
        String entry;
        BaseResp resp;
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = UUID.randomUUID().toString();
                auth.state = extras.getString("_wxapi_sendauth_req_state");
                auth.lang = Locale.getDefault().getLanguage();
                auth.country = Locale.getDefault().getCountry();
                resp = auth;
                entry = ".wxapi.WXEntryActivity";
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayResp pay = new PayResp();
                pay.prepayId = extras.getString("_wxapi_payreq_prepayid");
                pay.extData = extras.getString("_wxapi_payreq_extdata");
                pay.returnKey = UUID.randomUUID().toString();
                resp = pay;
                entry = ".wxapi.WXPayEntryActivity";
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                entry = ".wxapi.WXEntryActivity";
                break;
            default:
                throw new IllegalArgumentException("WeChat stand-in: unknown request " + extras);
        }
        resp.errCode = errCode;
        if (errCode != BaseResp.ErrCode.ERR_OK && errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
            resp.errStr = "request failed in WeChat";
        }
        resp.transaction = extras.getString("_wxapi_basereq_transaction");

        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");

        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);

        Intent answer = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> activity = Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, answer).setup().get();
    }
}
