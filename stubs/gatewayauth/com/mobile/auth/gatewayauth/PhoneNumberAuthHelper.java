/*
 * Stand-in for the carrier one-tap login SDK, a sign-in service that no registry serves. It answers
 * from the device's SIM as Android reports it: with a ready SIM the environment checks pass (code
 * 600024), the prefetches name the SIM's operator and tokens are issued (600000, with a fresh
 * token); without one, each call fails with 600007. getLoginToken shows the login page as a dialog
 * on the given context and reports 600001; its login button (id android.R.id.button1) issues the
 * token. The title bar is android.R.id.title and the app's privacy entries android.R.id.text1 and
 * text2. Results are posted to the main thread and go to the listener set when they arrive.
 */
package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PhoneNumberAuthHelper {

    private static PhoneNumberAuthHelper instance;

    private Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;
    private AuthUIConfig uiConfig = new AuthUIConfig.Builder().create();
    private AuthRegisterXmlConfig xmlConfig;
    private Dialog loginPage;

    /**
     * One helper per process; the context and listener given replace the current ones.
     */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.appContext = context.getApplicationContext();
        instance.listener = listener;
        return instance;
    }

    /**
     * The stand-in checks no app key, so the key is not kept.
     */
    public void setAuthSDKInfo(String info) {
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfig = config;
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfig = null;
    }

    /**
     * type 1 is the verify check, 2 the login check; both need only a ready SIM here.
     */
    public void checkEnvAvailable(int type) {
        if (simReady()) {
            answer(true, result("600024", "terminal supports authentication", null));
        } else {
            answerNoSim();
        }
    }

    public void accelerateLoginPage(int timeOutMs, PreLoginResultListener preLoginListener) {
        prefetch(preLoginListener);
    }

    public void accelerateVerify(int timeOutMs, PreLoginResultListener preLoginListener) {
        prefetch(preLoginListener);
    }

    public void getVerifyToken(int timeOutMs) {
        if (simReady()) {
            answer(true, token());
        } else {
            answerNoSim();
        }
    }

    /**
     * Opens the login page on context, replacing one still open.
     */
    public void getLoginToken(Context context, int timeOutMs) {
        if (!simReady()) {
            answerNoSim();
            return;
        }
        quitLoginPage();
        loginPage = buildLoginPage(context);
        loginPage.show();
        answer(true, result("600001", "login page shown", null));
    }

    public void quitLoginPage() {
        if (loginPage != null) {
            loginPage.dismiss();
            loginPage = null;
        }
    }

    private Dialog buildLoginPage(Context context) {
        AuthUIConfig config = uiConfig;
        Dialog page = new Dialog(context);
        page.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(resourceId(context, config.pageBackgroundPath, "drawable"));

        if (!config.navHidden) {
            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            title.setText(config.navText);
            title.setTextColor(config.navTextColor);
            title.setBackgroundColor(config.navColor);
            content.addView(title);
        }
        if (xmlConfig != null) {
            View custom = LayoutInflater.from(context).inflate(xmlConfig.layoutId, content, false);
            content.addView(custom);
            xmlConfig.delegate.attach(custom);
        }

        Button login = new Button(context);
        login.setId(android.R.id.button1);
        login.setText("Login");
        login.setTextColor(Color.WHITE);
        login.setBackgroundResource(resourceId(context, config.logBtnBackgroundPath, "drawable"));
        login.setOnClickListener(v -> answer(true, token()));
        content.addView(login, new LinearLayout.LayoutParams(dp(context, config.logBtnWidth), dp(context, config.logBtnHeight)));

        addPrivacy(context, content, config.appPrivacyOne, android.R.id.text1);
        addPrivacy(context, content, config.appPrivacyTwo, android.R.id.text2);

        page.setContentView(content);
        if (config.dialogWidth > 0 && config.dialogHeight > 0) {
            page.getWindow().setLayout(dp(context, config.dialogWidth), dp(context, config.dialogHeight));
        }
        int enter = resourceId(context, config.pageInAnimation, "anim");
        if (enter != 0) {
            content.startAnimation(AnimationUtils.loadAnimation(context, enter));
        }
        return page;
    }

    /**
     * An entry shows its name and opens its URL when tapped; an entry without a name is left out.
     */
    private static void addPrivacy(Context context, LinearLayout content, String[] entry, int id) {
        if (entry[0] == null) {
            return;
        }
        TextView link = new TextView(context);
        link.setId(id);
        link.setText(entry[0]);
        link.setTextColor(Color.DKGRAY);
        link.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry[1]))));
        content.addView(link);
    }

    private static int resourceId(Context context, String name, String type) {
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static int dp(Context context, int dp) {
        return dp <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT
                : (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void prefetch(PreLoginResultListener preLoginListener) {
        final boolean ready = simReady();
        final String vendor = operatorName();
        mainHandler.post(() -> {
            if (ready) {
                preLoginListener.onTokenSuccess(vendor);
            } else {
                preLoginListener.onTokenFailed(vendor, result("600007", "no SIM card", null));
            }
        });
    }

    private void answerNoSim() {
        answer(false, result("600007", "no SIM card", null));
    }

    private void answer(boolean success, String ret) {
        mainHandler.post(() -> {
            TokenResultListener current = listener;
            if (current == null) {
                return;
            }
            if (success) {
                current.onTokenSuccess(ret);
            } else {
                current.onTokenFailed(ret);
            }
        });
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The SIM's operator, "" when Android reports none.
     */
    private String operatorName() {
        String name = telephony().getSimOperatorName();
        return name == null ? "" : name;
    }

    private boolean simReady() {
        return telephony().getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private String token() {
        return result("600000", "token issued", UUID.randomUUID().toString());
    }

    private String result(String code, String msg, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            json.put("vendorName", operatorName());
            if (token != null) {
                json.put("token", token);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
