/*
 * Drives account verification end to end: a user is registered by name and signed in before each
 * test, then the verify screen is opened either from the profile screen or directly with a uid and
 * an address extra. Phone addresses go through a next-step button to a code field filled from the
 * SMS that the server last sent. Email addresses are verified by fetching the mail link. Results
 * are checked on the screens, in the returned result code and intent, and by querying the server
 * for the user's record.
 */
package com.fentator.ucenter;

import static com.fentator.ucenter.Host.click;
import static com.fentator.ucenter.Host.error;
import static com.fentator.ucenter.Host.type;
import static com.fentator.ucenter.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.ui.ActiveAccountlActivity;
import com.fentator.ucenter.ui.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Verify a phone number or an email address from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ActiveAccountTest {
    /**
     * The application, uid and signed-in UserInfo from setUp; every test works on this one user.
     */
    private Application app;
    private String uid;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // A random name prefixed "v", so repeated runs against the long-lived server do not
        // collide on a taken user name.
        String name = Host.newName("v");
        uid = Host.registerNameUser(name, "secret1");
        user = Host.signedIn(name, "secret1");
    }

    private ActiveAccountlActivity open(String address) {
        // The verify screen reads the user from the "uid" extra and the address to verify from the
        // "address" extra, the same keys the profile screen puts in its request intent.
        Intent intent = new Intent(app, ActiveAccountlActivity.class).putExtra("uid", uid).putExtra("address", address);
        return Robolectric.buildActivity(ActiveAccountlActivity.class, intent).setup().get();
    }

    /**
     * Leaves the screen on its code-entry step; clicking next step is what makes the server send
     * the SMS code that Host.lastCode later reads.
     */
    private ActiveAccountlActivity codeStep(String phone) {
        ActiveAccountlActivity active = open(phone);
        click(active, R.id.submit_active_nextstep);
        return active;
    }

    @Test
    public void verifyAPhoneFromTheProfile() {
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra("userinfo", user);
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        UserInfoActivity profile = screen.get();
        // The save button turns enabled only after the profile has loaded, so typing before that
        // could be overwritten.
        until(() -> profile.findViewById(R.id.save_reset_userinfo).isEnabled());
        String phone = Host.newPhone();
        type(profile, R.id.reset_phone_number, phone);
        click(profile, R.id.phone_account_prompt);
        // The profile starts the verify screen for a result; the recorded request carries both the
        // intent to build it from and the request code for the reply.
        IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // Pausing and stopping the profile mimics it going to the background while the verify
        // screen is on top.
        screen.pause().stop();

        ActiveAccountlActivity active = Robolectric.buildActivity(ActiveAccountlActivity.class, request.intent)
                .setup().get();
        assertEquals(app.getString(R.string.prompt_enable_phone_text, phone),
                active.<TextView>findViewById(R.id.prompt_enable_text).getText().toString());
        click(active, R.id.submit_active_nextstep);
        assertEquals(View.VISIBLE, active.findViewById(R.id.active_inputphone_activecode_layout).getVisibility());
        assertEquals(app.getString(R.string.prompt_enable_phone_text2, phone),
                active.<TextView>findViewById(R.id.prompt_phone_validcode).getText().toString());
        type(active, R.id.input_mms_activecode, Host.lastCode(phone));
        click(active, R.id.active_finish);
        until(active::isFinishing);
        // The verify screen finishes with result code 1111, which is the code the profile is fed
        // back below.
        assertEquals(1111, shadowOf(active).getResultCode());

        // Robolectric does not route results between activities on its own, so the result intent
        // is handed to the profile by hand before it is restarted.
        shadowOf(profile).receiveResult(request.intent, 1111, shadowOf(active).getResultIntent());
        screen.restart().resume();
        TextView prompt = profile.findViewById(R.id.phone_account_prompt);
        // The prompt switching to the checked text, with the phone field then disabled, shows that
        // the profile accepted the verified number.
        until(() -> app.getString(R.string.account_checked).equals(prompt.getText().toString()));
        assertFalse(profile.findViewById(R.id.reset_phone_number).isEnabled());
    }

    @Test
    public void verifyAnEmailByItsMailLink() throws Exception {
        String email = Host.newName("v") + "@example.com";
        ActiveAccountlActivity active = open(email);
        // For an email address the next-step button is hidden, so the flow goes straight to
        // sending the mail.
        assertEquals(View.GONE, active.findViewById(R.id.submit_active_nextstep).getVisibility());
        click(active, R.id.submit_active);
        until(() -> app.getString(R.string.accout_email_sended).equals(ShadowToast.getTextOfLatestToast()));
        // "0" before the link is opened and "1" after shows that fetching the link, not sending
        // the mail, activates the address.
        assertEquals("0", Host.call("getuserinfo", "uid", uid).getString("isactiveOfemail"));
        // For an email, lastCode returns the http link from the message instead of six digits, and
        // a plain GET on it must answer 200.
        assertEquals(200, ((HttpURLConnection) new URL(Host.lastCode(email)).openConnection()).getResponseCode());
        assertEquals("1", Host.call("getuserinfo", "uid", uid).getString("isactiveOfemail"));
        assertEquals(email, Host.call("getuserinfo", "uid", uid).getString("email"));
    }

    @Test
    public void wrongAndEmptyCodesAreRefused() {
        String phone = Host.newPhone();
        ActiveAccountlActivity active = codeStep(phone);
        click(active, R.id.active_finish);
        // An empty code is refused locally with an error on the field; no request reaches the
        // server.
        assertEquals(app.getString(R.string.prompt_null_activecode), error(active, R.id.input_mms_activecode).toString());

        String code = Host.lastCode(phone);
        // Picks a six-digit code certain to differ from the real one: if the sent code is
        // "000000", "111111" is typed, otherwise "000000".
        type(active, R.id.input_mms_activecode, code.equals("000000") ? "111111" : "000000");
        click(active, R.id.active_finish);
        until(() -> app.getString(R.string.activeFailed_validCodeError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(active.isFinishing());
        assertEquals(View.VISIBLE, active.findViewById(R.id.active_inputphone_activecode_layout).getVisibility());
    }
}
