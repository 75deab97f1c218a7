package com.velvano.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.mm.WeChatAppStandIn;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.velvano.core.RecordedResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest {

    private WeChatApi api;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh process with a new application: no WeChatApi has been made yet.
        resetInstance();
        // After the reset, GetInstance builds a new instance.
        api = WeChatApi.GetInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeChatAppStandIn.install();
        api.InitApi(activity, "wx_app_id");
    }

    @Test
    public void loginAnswersWithCodeLangAndCountry() throws Exception {
        RecordedResult result = new RecordedResult();
        api.Login(result);
        Intent request = WeChatAppStandIn.nextRequest();
        // The login asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        // The state sent with the request is expected to equal its transaction id.
        assertEquals(request.getStringExtra("_wxapi_basereq_transaction"), request.getStringExtra("_wxapi_sendauth_req_state"));

        WeChatAppStandIn.answer(request, BaseResp.ErrCode.ERR_OK);

        JSONObject json = new JSONObject(result.success);
        // The code must be non-empty. lang and country only need to be present, since their values
        // may be empty.
        assertFalse(json.getString("code").isEmpty());
        assertTrue(json.has("lang"));
        assertTrue(json.has("country"));
    }

    @Test
    public void loginFailuresMapToCodes() throws Exception {
        RecordedResult cancel = new RecordedResult();
        api.Login(cancel);
        WeChatAppStandIn.answer(WeChatAppStandIn.nextRequest(), BaseResp.ErrCode.ERR_USER_CANCEL);
        // A user cancel is expected to map to -1, and any other error, such as auth denied, to
        // 9999.
        assertEquals(Integer.valueOf(-1), cancel.code);

        RecordedResult denied = new RecordedResult();
        api.Login(denied);
        WeChatAppStandIn.answer(WeChatAppStandIn.nextRequest(), BaseResp.ErrCode.ERR_AUTH_DENIED);
        assertEquals(Integer.valueOf(9999), denied.code);

        WeChatAppStandIn.uninstall();
        RecordedResult absent = new RecordedResult();
        api.Login(absent);
        // With WeChat absent, Login fails with NoInstallation and sends no request at all.
        assertNull(WeChatAppStandIn.nextRequest());
        assertEquals(Integer.valueOf(WeChatErrorCode.NoInstallation), absent.code);
    }

    @Test
    public void installCheckAndInitBeforeUse() throws Exception {
        resetInstance();
        WeChatApi fresh = WeChatApi.GetInstance();
        assertFalse(fresh.IsWeChatInstalled());
        RecordedResult early = new RecordedResult();
        fresh.Login(early);
        assertEquals(Integer.valueOf(WeChatErrorCode.UnInit), early.code);

        WeChatAppStandIn.uninstall();
        fresh.InitApi(activity, "wx_app_id");
        assertFalse(fresh.IsWeChatInstalled());
        WeChatAppStandIn.install();
        // Installation is checked when asked, not fixed at InitApi: installing afterwards flips
        // the answer.
        assertTrue(fresh.IsWeChatInstalled());
        // WeChat's refresh broadcast makes the app register again.
        int before = registrations();
        activity.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        // Delivers the broadcast to the receiver registered on the main looper; without idle() the
        // count would not change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registrations() > before);
    }

    private static void resetInstance() throws Exception {
        // The field name must match WeChatApi's private singleton field, or reflection throws
        // NoSuchFieldException.
        Field instance = WeChatApi.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** How many register broadcasts the SDK has sent to WeChat. */
    private int registrations() {
        int count = 0;
        // Counts only the register broadcasts among all the broadcasts the shadow application has
        // recorded.
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (ConstantsAPI.ACTION_HANDLE_APP_REGISTER.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void payFillsTheRequestFromDataJsonAndAnswers() throws Exception {
        RecordedResult result = new RecordedResult();
        // The prepay id comes as its own argument, and the other fields come from the data JSON.
        api.Pay("prepay42", "{\"partnerId\":\"p1\",\"nonceStr\":\"n1\",\"timeStamp\":\"171\",\"sign\":\"s1\",\"extra\":\"x1\"}", result);
        Intent request = WeChatAppStandIn.nextRequest();
        assertEquals("prepay42", request.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("p1", request.getStringExtra("_wxapi_payreq_partnerid"));
        // The package value is the fixed "Sign=WXPay"; it does not come from the JSON.
        assertEquals("Sign=WXPay", request.getStringExtra("_wxapi_payreq_packagevalue"));
        assertEquals("n1", request.getStringExtra("_wxapi_payreq_noncestr"));
        assertEquals("171", request.getStringExtra("_wxapi_payreq_timestamp"));
        assertEquals("s1", request.getStringExtra("_wxapi_payreq_sign"));

        WeChatAppStandIn.answer(request, BaseResp.ErrCode.ERR_OK);

        JSONObject json = new JSONObject(result.success);
        assertEquals("prepay42", json.getString("prepayId"));
        // The JSON's extra field comes back as extData, and returnKey must be non-empty.
        assertEquals("x1", json.getString("extData"));
        assertFalse(json.getString("returnKey").isEmpty());
    }

    @Test
    public void shareAnswerReachesItsOwnCallback() throws Exception {
        RecordedResult first = new RecordedResult();
        RecordedResult second = new RecordedResult();
        api.ShareText("hello", false, first);
        Intent firstRequest = WeChatAppStandIn.nextRequest();
        api.ShareText("again", true, second);
        Intent secondRequest = WeChatAppStandIn.nextRequest();

        // Answering the later share first must reach only its own callback; the first stays
        // pending.
        WeChatAppStandIn.answer(secondRequest, BaseResp.ErrCode.ERR_OK);
        // A successful share reports an empty JSON object.
        assertEquals("{}", second.success);
        assertNull(first.success);

        WeChatAppStandIn.answer(firstRequest, BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(Integer.valueOf(-1), first.code);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareThumbnailsComeFromFilesAndBadImagesFail() throws Exception {
        // Makes undecodable image data give null rather than a placeholder bitmap, so a missing
        // file fails with InvalidImagePath.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        RecordedResult badImage = new RecordedResult();
        api.ShareImage("/no/such/image.png", false, badImage);
        assertEquals(Integer.valueOf(WeChatErrorCode.InvalidImagePath), badImage.code);

        // An image already at the thumbnail size is its own thumbnail.
        File square = File.createTempFile("square", ".png");
        try (FileOutputStream out = new FileOutputStream(square)) {
            // At 150 x 150, createScaledBitmap in Util.getThumbData can hand back the source
            // bitmap itself. This is why it recycles the source only when the two differ; here the
            // thumbnail must still come out with bytes.
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        api.ShareImage(square.getPath(), false, new RecordedResult());
        SendMessageToWX.Req image = new SendMessageToWX.Req();
        // Rebuilds the SendMessageToWX request from the intent's extras, so its message can be
        // inspected.
        image.fromBundle(WeChatAppStandIn.nextRequest().getExtras());
        assertTrue(image.message.thumbData.length > 0);

        api.ShareMusic("http://music.example/song", true, new RecordedResult(), "Song", "A song",
                "src/main/res/drawable/dialog_page_background.png");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChatAppStandIn.nextRequest().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXMusicObject);
        assertEquals("Song", req.message.title);
        assertNotNull(req.message.thumbData);
        assertTrue(req.message.thumbData.length > 0);
    }
}
