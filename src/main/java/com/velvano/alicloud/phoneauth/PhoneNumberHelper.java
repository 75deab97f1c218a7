/*
 * Wraps the gateway phone-number auth SDK in static calls for a plugin bridge, and reports results
 * as JSON strings through IPluginSetCallback. InitSdk creates the shared PhoneNumberAuthHelper,
 * and nextSdkInitState then walks a fixed chain: login environment check, verify environment
 * check, login-page prefetch, verify prefetch, and finally one JSON report of what succeeded. Each
 * check and token method installs its own TokenResultListener on the shared helper and clears it
 * when a result arrives, so only one request can be outstanding at a time. The UI setters edit a
 * shared config builder and mark it dirty, and Login applies any pending edits before it opens the
 * login page.
 */
package com.velvano.alicloud.phoneauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.velvano.core.IPluginSetCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so there is one auth session per process. InitSdk must run before any other
 * public method, because every one of them uses mAuthHelper.
 */
public class PhoneNumberHelper {



        private static final String TAG = "PhoneNumberHelper";

        /**
         * The steps of the init sequence, in the order nextSdkInitState visits them. The SDK
         * listener created in InitSdk reads the current step to decide which check a result
         * belongs to.
         */
        public enum  InitStatus{
            Sleep,
            CheckLogin,
            CheckAuth,
            AccelerateLogin,
            AccelerateVerify,
            Over,
        }

        /**
         * Never reset. A second InitSdk call therefore starts from Over and reports the earlier
         * results at once, without running the checks again.
         */
        private static InitStatus initStatus = InitStatus.Sleep;

        /**
         * Set by the environment checks during init. When a flag is false, the matching prefetch
         * step is skipped.
         */
        private static boolean enableLogin = false;
        private static boolean enableAuth = false;
        /**
         * Filled only by a successful prefetch; otherwise it stays an empty string in the init
         * report, as does vendor.
         */
        private static String prePhoneNumber = "";
        private static String vendor = "";

        /**
         * Held until the init report is sent, then set to null so the report goes out at most once
         * per callback.
         */
        private static IPluginSetCallback initResultCallback;
        private static PhoneNumberAuthHelper mAuthHelper = null;
        /**
         * Static so that the close button of the custom login layout can feed a cancellation into
         * the pending Login request.
         */
        private static TokenResultListener mLoginTokenResultListener = null;
        private static ProgressDialog mProgressDialog;
        /**
         * Shared by InitLoginDialog and the Set* methods, so later setters build on the init
         * styling instead of replacing it.
         */
        private static AuthUIConfig.Builder mAuthUIConfigBuilder = new AuthUIConfig.Builder();
        /**
         * True when the builder has changes the helper has not received yet. Login applies them
         * and clears the flag.
         */
        private static boolean mAuthUIConfigDirty = false;

        /**
         * Prefetches for the login page with a 5000 ms timeout. Both outcomes advance the init
         * sequence, so a failure only leaves prePhoneNumber empty. When login is disabled, the
         * next step starts synchronously.
         */
        private static void accelerateLoginPage() {
        if (!enableLogin) {
            nextSdkInitState();
            return;
        }

        mAuthHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                Log.i(TAG, "预取号成功：：：" + vendor);
                // The listener's parameter is named vendor, but its value is stored as
                // prePhoneNumber.
                prePhoneNumber = vendor;
                nextSdkInitState();
            }

            @Override
            public void onTokenFailed(String vendor, String msg) {
                Log.i(TAG, "预取号失败：：：" + vendor + "   " + msg);
                nextSdkInitState();
            }
        });
    }

    /**
     * Follows the same pattern as accelerateLoginPage for the verify flow. The success value goes
     * into the static vendor field; the parameter shadows that field, so the class name qualifies
     * it.
     */
    private static void accelerateVerify() {
        if (!enableAuth) {
            nextSdkInitState();
            return;
        }

        mAuthHelper.accelerateVerify(5000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                Log.i(TAG,"accelerateVerify：" + vendor);
                PhoneNumberHelper.vendor = vendor;
                nextSdkInitState();
            }

            @Override
            public void onTokenFailed(String vendor, String msg) {
                Log.e(TAG,"accelerateVerify：" + vendor + "， " + msg);
                nextSdkInitState();
            }
        });
    }

    /**
     * Builds the init report with all four fields. A JSONException is only printed, so a partly
     * filled object can still be sent. With no callback, nothing happens.
     */
    private static void onSdkInitStateOver() {
            if (initResultCallback == null) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("enableLogin", enableLogin);
                jsonObject.put("enableAuth", enableAuth);
                jsonObject.put("prePhoneNumber", prePhoneNumber);
                jsonObject.put("vendor", vendor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            initResultCallback.onSuccess(jsonObject.toString());
            // Cleared so that reaching Over again cannot report twice to the same callback.
            initResultCallback = null;
    }

    /**
     * Advances one step per call and starts that step's work; each step's result calls back into
     * this method. Example: Sleep moves to CheckLogin and calls checkEnvAvailable(2); that result
     * moves to CheckAuth and calls checkEnvAvailable(1); then the two prefetches run, and
     * AccelerateVerify's result falls through to Over.
     */
    private static void nextSdkInitState() {
            if (initStatus == InitStatus.Sleep) {
                initStatus = InitStatus.CheckLogin;
                mAuthHelper.checkEnvAvailable(2);
                return;
            } else if (initStatus == InitStatus.CheckLogin) {
                initStatus = InitStatus.CheckAuth;
                mAuthHelper.checkEnvAvailable(1);
                return;
            } else if (initStatus == InitStatus.CheckAuth) {
                initStatus = InitStatus.AccelerateLogin;
                accelerateLoginPage();
                return;
            } else if (initStatus == InitStatus.AccelerateLogin) {
                initStatus = InitStatus.AccelerateVerify;
                accelerateVerify();
                return;
            }
            // Reached from AccelerateVerify, or directly when the status is already Over, as
            // happens after a repeated InitSdk.
            initStatus = InitStatus.Over;
            onSdkInitStateOver();
    }

    /**
     * Counts a check result as available only when it parses to a non-null TokenRet whose code is
     * 600024.
     */
    private static boolean checkResult(String s) {
            TokenRet ret = TokenRet.fromJson(s);
            return ret != null && "600024".equals(ret.getCode());
    }

    /**
     * Precondition: context must be an Activity, because InitLoginDialog casts it. The listener
     * passed here drives the two init checks; a result that arrives outside CheckLogin or
     * CheckAuth is only logged.
     */
    public static void InitSdk(Context context, String appInfo, IPluginSetCallback callback) {
            PhoneNumberHelper.initResultCallback = callback;

            mAuthHelper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {
                @Override
                public void onTokenSuccess(String result) {
                    Log.i(TAG, "InitSdk onTokenSuccess::: " + result);
                    if (initStatus == InitStatus.CheckLogin) {
                        enableLogin = checkResult(result);
                        nextSdkInitState();
                    } else if (initStatus == InitStatus.CheckAuth) {
                        enableAuth = checkResult(result);
                        nextSdkInitState();
                    } else {
                        Log.i(TAG, "Unknown callback result!");
                    }
                }

                @Override
                public void onTokenFailed(String result) {
                    Log.i(TAG, "InitSdk onTokenFailed::: " + result);
                    if (initStatus == InitStatus.CheckLogin) {
                        enableLogin = false;
                        nextSdkInitState();
                    } else if (initStatus == InitStatus.CheckAuth) {
                        enableAuth = false;
                        nextSdkInitState();
                    } else {
                        Log.i(TAG, "Unknown callback result!");
                    }
                }
            });
            mAuthHelper.setAuthSDKInfo(appInfo);
            // Starts the sequence from Sleep. InitLoginDialog then sets up the login page layout
            // on the same helper.
            nextSdkInitState();

            InitLoginDialog((Activity)context);
    }

    /**
     * Runs the login environment check on its own and replaces the helper's listener. A call made
     * while init is still in CheckLogin or CheckAuth takes the result that the init sequence waits
     * for. The listener removes itself on either outcome.
     */
    public static void CheckEnableLogin(Context context, IPluginSetCallback callback){
            Log.i(TAG," call CheckEnableLogin============= ");

            TokenResultListener listener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String s) {
                    mAuthHelper.setAuthListener(null);
                    if (callback != null) {
                        if (checkResult(s)) {
                            callback.onSuccess(s);
                        } else {
                            // A parsed result whose code is not 600024 is reported as failure
                            // 9999, with the raw result string.
                            callback.onFailed(9999, s);
                        }
                    }
                }

                @Override
                public void onTokenFailed(String s) {
                    mAuthHelper.setAuthListener(null);
                    if (callback != null) {
                        callback.onFailed(9999, s);
                    }
                }
            };

            mAuthHelper.setAuthListener(listener);
            mAuthHelper.checkEnvAvailable(2);
    }

    /**
     * Works like CheckEnableLogin, but for the verify check, checkEnvAvailable(1), and with the
     * same listener replacement and self-removal.
     */
    public static void CheckEnableAuth(Context context, IPluginSetCallback callback){
            Log.i(TAG," call CheckEnableAuth============= ");

            TokenResultListener listener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String s) {
                    mAuthHelper.setAuthListener(null);
                    if (callback != null) {
                        if (checkResult(s)) {
                            callback.onSuccess(s);
                        } else {
                            callback.onFailed(9999, s);
                        }
                    }
                }

                @Override
                public void onTokenFailed(String s) {
                    mAuthHelper.setAuthListener(null);
                    if (callback != null) {
                        callback.onFailed(9999, s);
                    }
                }
            };

            mAuthHelper.setAuthListener(listener);
            mAuthHelper.checkEnvAvailable(1);
    }

    public static void Login(Context context, IPluginSetCallback callback){
            Login(context, 5000, callback);
    }

    /**
     * Opens the login page and waits up to timeOutMs for a token. The listener is also kept in
     * mLoginTokenResultListener so that the custom close button can end the request.
     */
    public static void Login(Context context, int timeOutMs, IPluginSetCallback callback) {
            mLoginTokenResultListener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String result) {
                    Log.i(TAG, "Login onTokenSuccess::: " + result);
                    TokenRet ret = TokenRet.fromJson(result);
                    // Only code 600000 completes the request. Any other success result leaves the
                    // page, the listener and the callback in place until a later result.
                    if (ret != null && "600000".equals(ret.getCode())) {
                     //获取到token后调用quitLoginPage()退出登录授权页
                        mAuthHelper.quitLoginPage();
                        mLoginTokenResultListener = null;
                        mAuthHelper.setAuthListener(null);
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                }

                @Override
                public void onTokenFailed(String result) {
                    Log.i(TAG, "Login onTokenFailed::: " + result);
                    mAuthHelper.quitLoginPage();
                    mLoginTokenResultListener = null;
                    mAuthHelper.setAuthListener(null);
                    if (callback != null) {
                        TokenRet ret = TokenRet.fromJson(result);
                        // 700000 is the code the close button in InitLoginDialog builds, and the
                        // caller receives it as -1. Every other failure is reported as 9999.
                        if(ret != null && "700000".equals(ret.getCode())){
                            callback.onFailed(-1, result);
                        } else {
                            callback.onFailed(9999, result);
                        }
                    }
                }
            };
            mAuthHelper.setAuthListener(mLoginTokenResultListener);
            // Applies Set* edits made since the last apply. It must come before getLoginToken for
            // the page to show them.
            if (mAuthUIConfigDirty) {
                mAuthHelper.setAuthUIConfig(mAuthUIConfigBuilder.create());
                mAuthUIConfigDirty = false;
            }
            mAuthHelper.getLoginToken(context, timeOutMs);
    }

    public static void NumberAuth(Context context, IPluginSetCallback callback){
            NumberAuth(context, 5000, callback);
    }

    /**
     * Requests a verify token without the login page. As in Login, a success with any code other
     * than 600000 keeps waiting, while any failure clears the listener and reports 9999.
     */
    public static void NumberAuth(Context context, int timeOutMs, IPluginSetCallback callback) {
            TokenResultListener listener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String ret) {
                    Log.i(TAG, "获取TOKEN成功:: " + ret);

                    TokenRet tokenRet = TokenRet.fromJson(ret);

                    if (tokenRet != null && "600000".equals(tokenRet.getCode())) {
                        mAuthHelper.setAuthListener(null);
                        if (callback != null) {
                            callback.onSuccess(ret);
                        }
                    }
                }

                @Override
                public void onTokenFailed(String ret) {
                    Log.i(TAG, "获取TOKEN失败:: " + ret);
                    mAuthHelper.setAuthListener(null);
                    if (callback != null) {
                        callback.onFailed(9999, ret);
                    }
                }
            };
            mAuthHelper.setAuthListener(listener);
            mAuthHelper.getVerifyToken(timeOutMs);
    }

    public static void QuitLogin(Context context) {
            /**
             * 授权页退出
             */
            mAuthHelper.quitLoginPage();
    }

    /**
     * A null or empty title hides the navigation bar. The change takes effect at the next Login.
     */
    public static void SetLoginTitle(Context context, String title){
            if (StringIsEmpty(title)) {
                mAuthUIConfigBuilder.setNavHidden(true);
            } else {
                mAuthUIConfigBuilder.setNavHidden(false);
                mAuthUIConfigBuilder.setNavText(title);
            }

            mAuthUIConfigDirty = true;
    }

    /**
     * Each privacy entry needs both a text and a URL. If either is empty, the entry is cleared
     * with nulls.
     */
    public static void SetLoginPrivacy(Context context, String text_customerA, String url_customerA, String text_customerB, String url_customerB){
            if (StringIsEmpty(text_customerA) || StringIsEmpty(url_customerA)) {
                mAuthUIConfigBuilder.setAppPrivacyOne(null, null);
            } else {
                mAuthUIConfigBuilder.setAppPrivacyOne(text_customerA, url_customerA);
            }
            if (StringIsEmpty(text_customerB) || StringIsEmpty(url_customerB)) {
                mAuthUIConfigBuilder.setAppPrivacyTwo(null, null);
            } else {
                mAuthUIConfigBuilder.setAppPrivacyTwo(text_customerB, url_customerB);
            }

            mAuthUIConfigDirty = true;
    }

    /**
     * Null counts as empty, so callers never call isEmpty on null.
     */
    private static boolean StringIsEmpty(String s) {
            if (s == null || s.isEmpty()) {
                return true;
            }

            return false;
    }

    /**
     * Creates the dialog with the first context it is given and reuses it afterwards, changing
     * only the message.
     */
    private static void showLoadingDialog(Context context, String msg) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            mProgressDialog.setMessage(msg);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
    }

    private static void hideLoadingDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
    }

    /**
     * Returns 0 when no WindowManager is available, because a fresh DisplayMetrics has zero
     * fields; the same holds for the width below.
     */
    private static int getPhoneHeightPixels(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(outMetrics);
            }
            return outMetrics.heightPixels;
    }

    private static int getPhoneWidthPixels(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(outMetrics);
            }
            return outMetrics.widthPixels;
    }

    /**
     * Converts pixels to dp, rounding to the nearest value: 1080 px at density 3.0 gives 360.5,
     * which casts to 360. If reading the density throws, the pixel value is returned unchanged.
     */
    private static int px2dp(Context context, float pxValue) {
            float scale = 0;
            try {
                scale = context.getResources().getDisplayMetrics().density;
            } catch (Exception e) {
                return (int) pxValue;
            }
            return (int) (pxValue / scale + 0.5f);
    }


    /**
     * Sizes the login dialog from the activity's requested orientation and registers it; all sizes
     * are in dp.
     */
    private static void InitLoginDialog(Activity context)  {
            // 屏幕高度
            int screenHeight = px2dp(context, getPhoneHeightPixels(context));
            // 屏幕宽度
            int screenWidth = px2dp(context, getPhoneWidthPixels(context));
            // 标题栏高度
            int actionbarHeight = 50;
            int screenOrientation = context.getRequestedOrientation();

            // 弹窗高度，表示占屏幕高度的0.4
            int dialogHeight = (int) (screenHeight * 0.4);
            // 弹窗宽度，表示占屏幕宽度的0.8
            int dialogWidth = (int) (screenWidth * 0.8);

            int layoutId = R.layout.activity_login_portrait_dialog;
            // Any landscape request switches to the landscape layout and to 0.8 of the height by
            // 0.6 of the width. On a 360 by 780 dp landscape screen, that gives 288 by 468.
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                dialogHeight = (int) (screenHeight * 0.8);
                dialogWidth = (int) (screenWidth * 0.6);
                layoutId = R.layout.activity_login_landscap_dialog;
            }

            // 登录按钮y偏移量
            int logBtnOffsetY = 3 * ((dialogHeight - actionbarHeight) / 10);

            // Clears any earlier registration before adding this one, so only one custom layout is
            // attached.
            mAuthHelper.removeAuthRegisterXmlConfig();
            mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                    .setLayout(layoutId, new AbstractPnsViewDelegate() {
                        @Override
                        public void onViewCreated(View view) {
                            findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closes the page. If a Login is pending, it then passes that
                                    // request a built failure with code 700000, so the caller gets
                                    // -1 and the listener is cleared.
                                    mAuthHelper.quitLoginPage();
                                    if(mLoginTokenResultListener != null){
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("code", "700000");
                                            jsonObject.put("msg", "用户取消操作");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        mLoginTokenResultListener.onTokenFailed(jsonObject.toString());
                                    }
                                }
                            });
                        }
                    })
                    .build());

            // These values form the base that later Set* calls change. For example, SetLoginTitle
            // with a non-empty title overrides setNavHidden(true).
            mAuthUIConfigBuilder.setNavHidden(true)
                    .setNavColor(Color.WHITE)
                    .setNavTextColor(Color.BLACK)

                    // 显示权限复选框
                    .setCheckboxHidden(false)

                    .setLogoHidden(false)

                    // 显示宣传语
                    .setSloganHidden(false)

                    .setSwitchAccHidden(true)

                    // 号码栏位置
                    .setNumberFieldOffsetX(0)
                    .setNumberLayoutGravity(Gravity.CENTER)
                    .setNumberSizeDp(24)
                    .setNumFieldOffsetY(0)

                    // 设置登录页背景图
                    .setPageBackgroundPath("dialog_page_background")

                    // 重置手机登陆按钮偏移量
                    .setLogBtnOffsetY(logBtnOffsetY)
                    .setLogBtnOffsetX(0)
                    .setLogBtnMarginLeftAndRight(0)
                    .setLogBtnWidth(174)
                    .setLogBtnLayoutGravity(Gravity.CENTER)
                    .setLogBtnHeight(51)
                    .setLogBtnBackgroundPath("auth_dialog_login_btn_bg")

                    // 弹窗
                    .setDialogWidth(dialogWidth)
                    .setDialogHeight(dialogHeight)
                    .setDialogBottom(false)

                    .setAuthPageActIn("in_activity", "out_activity")
                    .setAuthPageActOut("in_activity", "out_activity")

                    .setVendorPrivacyPrefix("《")
                    .setVendorPrivacySuffix("》")

                    // 重置协议位置
                    .setProtocolGravity(Gravity.CENTER_VERTICAL)

                    .setScreenOrientation(screenOrientation);


            // Applied directly, so the dirty flag keeps its value. Set* calls made before InitSdk
            // are already in the builder and are included here.
            mAuthHelper.setAuthUIConfig(mAuthUIConfigBuilder.create());
    }
}
