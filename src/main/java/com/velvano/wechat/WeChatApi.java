/*
 * Wraps the WeChat open SDK in one shared object that sends login, payment and share requests and
 * routes each asynchronous response back to the callback that started it. InitApi must run first:
 * it stores the activity and app id, then creates and registers the IWXAPI; until then every
 * request method reports UnInit. Each request runs on the UI thread, checks that WeChat is
 * installed, takes a unique transaction id from a counter, and stores its callback in callbackMap
 * under that id before sending. Intents reach the SDK through OnApiHandle, and OnLogin, OnPay and
 * OnShare take the SDK responses, remove the matching callback by transaction id and turn the
 * error code into onSuccess or onFailed.
 */
package com.velvano.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvano.core.IPluginSetCallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class WeChatApi {

    /**
     * Created on the first GetInstance call and kept in a static field from then on; GetInstance
     * checks and sets it without locking.
     */
    private static WeChatApi _instance;

    public static WeChatApi GetInstance() {
        if (_instance == null) {
            _instance = new WeChatApi();
        }
        return _instance;
    }

    private String appId;
    private Activity activity;
    private IWXAPI api;

    /**
     * Pending callbacks keyed by transaction id. SendRequest adds an entry and GetCallback removes
     * it when the matching response arrives, so a response with an unknown or already used id is
     * dropped.
     */
    private HashMap<String, IPluginSetCallback> callbackMap = new HashMap<>();

    /**
     * Must be called before any other method. regToWx reads the stored activity, so both
     * assignments have to come before that call.
     */
    public void InitApi(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;

        regToWx(appId);
    }

    /**
     * Returns false instead of throwing when InitApi has not run.
     */
    public boolean IsWeChatInstalled() {
        if (api == null) return false;
        return api.isWXAppInstalled();
    }

    /**
     * The SDK parses the intent and dispatches the result to eventHandler. Any exception is
     * printed and ignored, so a malformed intent does not propagate to the caller.
     */
    public void OnApiHandle(Intent intent, IWXAPIEventHandler eventHandler) {
        if (api == null) return;
        try {
            api.handleIntent(intent, eventHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing init is reported at once on the calling thread, while the install check and the
     * send happen later on the UI thread, so the callback can run on either thread.
     */
    public void Login(final IPluginSetCallback callback) {
        if (activity != null && api != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!api.isWXAppInstalled()) {
                        callback.onFailed(WeChatErrorCode.NoInstallation, "WeChat has not been installed");
                        return;
                    }
                    // For example, if this is the third request overall, the id is "Login3". It
                    // serves both as the auth state and, through SendRequest, as the transaction
                    // key.
                    String requestId = "Login" + nextRequestId();
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = requestId;
                    SendRequest(req, requestId, callback);
                }
            });
        } else {
            callback.onFailed(WeChatErrorCode.UnInit, "WeChat sdk has not been init!");
        }
    }

    /**
     * Only the first response for a pending transaction reaches a callback; any later or unknown
     * one returns here with no effect.
     */
    public void OnLogin(final SendAuth.Resp resp) {
        IPluginSetCallback callback = GetCallback(resp);
        if (callback == null) return;

        // On success the callback gets JSON with code, lang and country. A user cancel maps to -1,
        // and any other code maps to 9999 with the SDK text; for example, errCode -4 gives the
        // errStr followed by ": -4".
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                String result;
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", resp.code);
                    object.put("lang", resp.lang);
                    object.put("country", resp.country);
                    result = object.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "{}";
                }
                callback.onSuccess(result);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callback.onFailed(-1, "User cancel");
                break;
            default:
                callback.onFailed(9999, resp.errStr + ": " + resp.errCode);
                break;
        }
    }

    /**
     * prepayId goes straight onto the request, and every other payment field is read from
     * dataJson.
     */
    public void Pay(final String prepayId, final String dataJson, final IPluginSetCallback callback) {
        if (activity != null && api != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!api.isWXAppInstalled()) {
                        callback.onFailed(WeChatErrorCode.NoInstallation, "WeChat has not been installed");
                        return;
                    }
                    PayReq req = new PayReq();
                    req.appId = appId;
                    req.prepayId = prepayId;
                    // Missing keys become empty strings, except packageValue, which defaults to
                    // "Sign=WXPay". If dataJson does not parse, these fields stay unset and the
                    // request is still sent.
                    try {
                        JSONObject object = new JSONObject(dataJson);
                        req.partnerId = object.optString("partnerId", "");
                        req.packageValue = object.optString("packageValue", "Sign=WXPay");
                        req.nonceStr = object.optString("nonceStr", "");
                        req.timeStamp = object.optString("timeStamp", "");
                        req.sign = object.optString("sign", "");
                        req.extData = object.optString("extra", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The transaction is the prepay id with the counter appended; for example,
                    // "abc" with counter 7 gives "abc7".
                    SendRequest(req, prepayId + nextRequestId(), callback);
                }
            });
        } else {
            callback.onFailed(WeChatErrorCode.UnInit, "WeChat sdk has not been init!");
        }
    }

    /**
     * Looks up the callback and maps error codes the same way as OnLogin; on success it returns
     * prepayId, returnKey and extData as JSON.
     */
    public void OnPay(PayResp resp) {
        IPluginSetCallback callback = GetCallback(resp);
        if (callback == null) return;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                String result;
                try {
                    JSONObject object = new JSONObject();
                    object.put("prepayId", resp.prepayId);
                    object.put("returnKey", resp.returnKey);
                    object.put("extData", resp.extData);
                    result = object.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "{}";
                }
                callback.onSuccess(result);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callback.onFailed(-1, "User cancel");
                break;
            default:
                callback.onFailed(9999, resp.errStr + ": " + resp.errCode);
                break;
        }
    }

    /**
     * The same text is used both as the content and as the message description.
     */
    public void ShareText(String text, boolean shareToTimeline, IPluginSetCallback callback) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        Share(msg, shareToTimeline, callback);
    }

    public void ShareImage(String imagePath, boolean shareToTimeline, IPluginSetCallback callback) {
        // decodeFile returns null for a missing or undecodable file. That failure is reported
        // right away on the calling thread, before any init or install check.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        if (bmp == null) {
            callback.onFailed(WeChatErrorCode.InvalidImagePath, "Invalid image path");
            return;
        }
        // The image object is built from bmp before bmp is recycled below, so these steps must
        // stay in this order.
        WXImageObject imgObj = new WXImageObject(bmp);
        imgObj.imagePath = imagePath;

        // The thumbnail is forced to a 150x150 square whatever the source aspect ratio, then the
        // full bitmap is recycled, unless it already had that size and is the thumbnail itself.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bmp) {
            bmp.recycle();
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        Share(msg, shareToTimeline, callback);
    }

    /**
     * Title and description are set only when non-empty. The thumbnail comes from
     * Util.getThumbData at THUMB_SIZE and stays unset when that returns null.
     */
    public void ShareMusic(String musicLinkUrl, boolean shareToTimeline, IPluginSetCallback callback,
                           String title, String description, String thumOrImageOrImageUrl) {
        WXMusicObject musicObj = new WXMusicObject();
        musicObj.musicUrl = musicLinkUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = musicObj;

        if (title != null && title.length() > 0) {
            msg.title = title;
        }
        if (description != null && description.length() > 0) {
            msg.description = description;
        }

        byte[] thumData = Util.getThumbData(thumOrImageOrImageUrl, THUMB_SIZE);
        if (thumData != null) {
            msg.thumbData = thumData;
        }

        Share(msg, shareToTimeline, callback);
    }

    public void ShareVideo(String videoUrl, boolean shareToTimeline, IPluginSetCallback callback,
                           String title, String description, String thumOrImageOrImageUrl, String snsPageExt) {
        WXVideoObject videoObj = new WXVideoObject();
        videoObj.videoUrl = videoUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = videoObj;

        if (title != null && title.length() > 0) {
            msg.title = title;
        }
        if (description != null && description.length() > 0) {
            msg.description = description;
        }
        if (snsPageExt != null && snsPageExt.length() > 0) {
            // A non-empty snsPageExt is appended after the prefix; for example, "abc" gives
            // "MESSAGE_ACTION_SNS_VIDEO#abc".
            msg.messageAction = "MESSAGE_ACTION_SNS_VIDEO#" + snsPageExt;
        }

        byte[] thumData = Util.getThumbData(thumOrImageOrImageUrl, THUMB_SIZE);
        if (thumData != null) {
            msg.thumbData = thumData;
        }

        Share(msg, shareToTimeline, callback);
    }

    /**
     * Builds the message the same way as ShareVideo, but points a WXVideoFileObject at a local
     * file path instead of a URL.
     */
    public void ShareVideoFile(String videoFilePath, boolean shareToTimeline, IPluginSetCallback callback,
                            String title, String description, String thumOrImageOrImageUrl, String snsPageExt) {
        WXVideoFileObject videoObj = new WXVideoFileObject();
        videoObj.filePath = videoFilePath;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = videoObj;

        if (title != null && title.length() > 0) {
            msg.title = title;
        }
        if (description != null && description.length() > 0) {
            msg.description = description;
        }
        if (snsPageExt != null && snsPageExt.length() > 0) {
            msg.messageAction = "MESSAGE_ACTION_SNS_VIDEO#" + snsPageExt;
        }

        byte[] thumData = Util.getThumbData(thumOrImageOrImageUrl, THUMB_SIZE);
        if (thumData != null) {
            msg.thumbData = thumData;
        }

        Share(msg, shareToTimeline, callback);
    }

    public void ShareWebPage(String webpageUrl, boolean shareToTimeline, IPluginSetCallback callback,
                            String title, String description, String thumOrImageOrImageUrl) {
        // The webpage object is attached through the WXMediaMessage constructor rather than by
        // assigning mediaObject.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (title != null && title.length() > 0) {
            msg.title = title;
        }
        if (description != null && description.length() > 0) {
            msg.description = description;
        }

        byte[] thumData = Util.getThumbData(thumOrImageOrImageUrl, THUMB_SIZE);
        if (thumData != null) {
            msg.thumbData = thumData;
        }

        Share(msg, shareToTimeline, callback);
    }

    /**
     * webpageVersionUrl becomes the mini program path. The scene is always a chat session, because
     * Share is called with timeline set to false.
     */
    public void ShareMiniProgram(String webpageUrl, String webpageVersionUrl, String userName, IPluginSetCallback callback,
                                String title, String description, String thumOrImageOrImageUrl) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webpageUrl;
        miniProgram.userName = userName;
        miniProgram.path = webpageVersionUrl;

        WXMediaMessage msg = new WXMediaMessage(miniProgram);

        if (title != null && title.length() > 0) {
            msg.title = title;
        }
        if (description != null && description.length() > 0) {
            msg.description = description;
        }

        byte[] thumData = Util.getThumbData(thumOrImageOrImageUrl, THUMB_SIZE);
        if (thumData != null) {
            msg.thumbData = thumData;
        }

        Share(msg, false, callback);
    }

    /**
     * Common send path for every share method. It checks init, then on the UI thread checks
     * install, picks the timeline or session scene, and sends with a "Share" transaction id.
     */
    private void Share(final WXMediaMessage message, final boolean shareToTimeline, final IPluginSetCallback callback) {
        if (activity != null && api != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!api.isWXAppInstalled()) {
                        callback.onFailed(WeChatErrorCode.NoInstallation, "WeChat has not been installed");
                        return;
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = message;
                    req.scene = shareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    SendRequest(req, "Share" + nextRequestId(), callback);
                }
            });
        } else {
            callback.onFailed(WeChatErrorCode.UnInit, "WeChat sdk has not been init!");
        }
    }

    /**
     * Success returns "{}"; cancel and other errors map the same way as OnLogin.
     */
    public void OnShare(SendMessageToWX.Resp resp) {
        IPluginSetCallback callback = GetCallback(resp);
        if (callback == null) return;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                callback.onSuccess("{}");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callback.onFailed(-1, "User cancel");
                break;
            default:
                callback.onFailed(9999, resp.errStr + ": " + resp.errCode);
                break;
        }
    }


    private static final String TAG = "WeChatApi";
    /**
     * Edge length in pixels of every share thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * The callback is stored before sendReq, so a response for this transaction finds it; the
     * entry stays in the map until such a response arrives.
     */
    private void SendRequest(BaseReq req, String requestId, IPluginSetCallback callback) {
        req.transaction = requestId;
        callbackMap.put(requestId, callback);
        api.sendReq(req);
    }

    private IPluginSetCallback GetCallback(BaseResp resp) {
        String reqId = resp.transaction;
        if (callbackMap.containsKey(reqId)) {
            return callbackMap.remove(reqId);
        }
        return null;
    }

    /**
     * One counter serves every request kind, so transaction ids are unique within this instance
     * even across Login, Share and payment prefixes.
     */
    private long requestId = 0;

    /**
     * Uses pre-increment, so the first id handed out is 1.
     */
    private long nextRequestId() {
        return ++requestId;
    }

    private BroadcastReceiver refreshReceiver;

    /**
     * Re-registers the app id each time the refresh broadcast arrives, using the api created here
     * and the appId captured by the receiver. The receiver lives on the application context, so
     * it outlasts the activity, and a later InitApi replaces it.
     */
    private void regToWx(final String appId) {
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);

        if (refreshReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(refreshReceiver);
        }
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(appId);
            }
        };
        activity.getApplicationContext().registerReceiver(refreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }
}
