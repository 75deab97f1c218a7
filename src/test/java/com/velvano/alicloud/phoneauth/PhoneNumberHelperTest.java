package com.velvano.alicloud.phoneauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velvano.core.RecordedResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHelperTest {

    private Activity activity;
    /**
     * Holds what InitSdk reports. JUnit builds a new test object for each test, so this starts
     * empty every time.
     */
    private final RecordedResult init = new RecordedResult();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PhoneNumberHelper's state lives as long as the process: each test starts as a new one.
        setStatic("initStatus", PhoneNumberHelper.InitStatus.Sleep);
        setStatic("prePhoneNumber", "");
        setStatic("vendor", "");
        // Each test starts with a ready SIM. Tests that need no SIM switch it off before or after
        // initSdk.
        setSim(TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Passes null as the target because the fields are static. A renamed field fails here with
     * NoSuchFieldException.
     */
    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = PhoneNumberHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void setSim(int state) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(state);
        shadowOf(telephony).setSimOperatorName("China Mobile");
    }

    private void initSdk() {
        PhoneNumberHelper.InitSdk(activity, "app-key", init);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the open login page with this id, or null. */
    private static TextView pageView(int id) {
        // The assertion makes a page that has already been dismissed fail the test, instead of
        // handing back stale views.
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        return page.findViewById(id);
    }

    @Test
    public void initReportsWhatTheSimAllows() throws Exception {
        initSdk();
        JSONObject report = new JSONObject(init.success);
        assertTrue(report.getBoolean("enableLogin"));
        assertTrue(report.getBoolean("enableAuth"));
        assertEquals("China Mobile", report.getString("prePhoneNumber"));
        assertEquals("China Mobile", report.getString("vendor"));
    }

    @Test
    public void initWithoutSimReportsNothingEnabled() throws Exception {
        setSim(TelephonyManager.SIM_STATE_ABSENT);
        initSdk();
        JSONObject report = new JSONObject(init.success);
        assertFalse(report.getBoolean("enableLogin"));
        assertFalse(report.getBoolean("enableAuth"));
        // The operator name is still set here, yet the test expects empty strings once the
        // prefetch fails.
        assertEquals("", report.getString("prePhoneNumber"));
        assertEquals("", report.getString("vendor"));
    }

    @Test
    public void environmentChecksPassOnlyWithSim() throws Exception {
        initSdk();
        RecordedResult login = new RecordedResult();
        PhoneNumberHelper.CheckEnableLogin(activity, login);
        idle();
        assertEquals("600024", new JSONObject(login.success).getString("code"));

        setSim(TelephonyManager.SIM_STATE_ABSENT);
        RecordedResult auth = new RecordedResult();
        PhoneNumberHelper.CheckEnableAuth(activity, auth);
        idle();
        assertEquals(Integer.valueOf(9999), auth.code);
    }

    @Test
    public void loginPageIssuesTokenAndCloses() throws Exception {
        initSdk();
        RecordedResult result = new RecordedResult();
        PhoneNumberHelper.Login(activity, result);
        idle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertNotNull(pageView(R.id.btn_close));
        assertNull(result.success);

        pageView(android.R.id.button1).performClick();
        idle();
        JSONObject token = new JSONObject(result.success);
        assertEquals("600000", token.getString("code"));
        assertFalse(token.getString("token").isEmpty());
        assertFalse(page.isShowing());
    }

    @Test
    public void loginCloseButtonCancelsAndOtherFailuresAre9999() {
        initSdk();
        RecordedResult closed = new RecordedResult();
        PhoneNumberHelper.Login(activity, closed);
        idle();
        Dialog page = ShadowDialog.getLatestDialog();
        pageView(R.id.btn_close).performClick();
        idle();
        // The page's close button is expected to fail the call with -1.
        assertEquals(Integer.valueOf(-1), closed.code);
        assertFalse(page.isShowing());

        setSim(TelephonyManager.SIM_STATE_ABSENT);
        RecordedResult noSim = new RecordedResult();
        PhoneNumberHelper.Login(activity, noSim);
        idle();
        // Without a SIM, getLoginToken answers 600007 and opens no page.
        assertEquals(Integer.valueOf(9999), noSim.code);
    }

    @Test
    public void numberAuthIssuesTokenOrFails() throws Exception {
        initSdk();
        RecordedResult result = new RecordedResult();
        PhoneNumberHelper.NumberAuth(activity, result);
        idle();
        assertEquals("600000", new JSONObject(result.success).getString("code"));

        setSim(TelephonyManager.SIM_STATE_ABSENT);
        RecordedResult noSim = new RecordedResult();
        PhoneNumberHelper.NumberAuth(activity, 3000, noSim);
        idle();
        assertEquals(Integer.valueOf(9999), noSim.code);
    }

    @Test
    public void titleAndPrivacyShowOnTheNextPage() {
        initSdk();
        PhoneNumberHelper.SetLoginTitle(activity, "Sign in to play");
        // The second entry has a name but an empty URL; text2 being null shows that the test
        // expects it to be left off the page.
        PhoneNumberHelper.SetLoginPrivacy(activity, "Terms", "https://terms.example", "Privacy", "");
        PhoneNumberHelper.Login(activity, new RecordedResult());
        idle();
        assertEquals("Sign in to play", pageView(android.R.id.title).getText().toString());
        assertEquals("Terms", pageView(android.R.id.text1).getText().toString());
        assertNull(pageView(android.R.id.text2));

        PhoneNumberHelper.QuitLogin(activity);
        // QuitLogin closes the page straight away, with no idle() needed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PhoneNumberHelper.SetLoginTitle(activity, "");
        PhoneNumberHelper.Login(activity, new RecordedResult());
        idle();
        // An empty title is expected to hide the title bar entirely, not show it blank.
        assertNull(pageView(android.R.id.title));
    }
}
