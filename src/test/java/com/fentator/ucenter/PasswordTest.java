/*
 * Drives the password-recovery and password-change screens end to end under Robolectric, against
 * the server that Host sets up. Each test gets its application from Host.setUp, then builds the
 * activity the way a user reaches it: from the login screen's forget-password link, or with a uid
 * extra for the change screen. It fills fields with type, presses buttons with click, and polls
 * with until, because the screens answer asynchronously. Results are checked on screen (toasts,
 * dialogs, field errors, which step is visible) and against the account by signing in with the old
 * and new passwords.
 */
package com.fentator.ucenter;

import static com.fentator.ucenter.Host.click;
import static com.fentator.ucenter.Host.error;
import static com.fentator.ucenter.Host.type;
import static com.fentator.ucenter.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fentator.ucenter.ui.UCenterFindPasswordActivity;
import com.fentator.ucenter.ui.UCenterLoginActivity;
import com.fentator.ucenter.ui.UCenterModifyPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Reset the password by email or by phone, change it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
    }

    private UCenterFindPasswordActivity openFindPassword() {
        // Nothing is clicked until getUcenterApis reports itself bound, so the forget-password
        // click is never made while that binding is still pending.
        UCenterLoginActivity login = Robolectric.buildActivity(UCenterLoginActivity.class).setup().get();
        until(() -> ((UCenterApplication) app).getUcenterApis().isBinded());
        click(login, R.id.forget_password);
        // The find-password screen is built from the Intent the login screen actually started, so
        // any extras that screen puts on it are passed on.
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(UCenterFindPasswordActivity.class, intent).setup().get();
    }

    private void awaitToast(int id) {
        // Only the latest toast counts: this returns once the newest toast text equals the string
        // with that resource id.
        until(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A user whose email is verified through the stand-in's own mail link. */
    private String userWithEmail(String email) throws Exception {
        String uid = Host.registerPhoneUser(Host.newPhone(), "secret1");
        // Asks for a verification mail to this address; Host.lastCode(email) is then opened as a
        // URL, and requesting that link must answer 200. In UCenterServer, opening an activeemail
        // link sets the address and marks it active, and the email reset path answers 4012 for an
        // inactive address.
        Host.call("reactiveemail", "uid", uid, "email", email);
        HttpURLConnection link = (HttpURLConnection) new URL(Host.lastCode(email)).openConnection();
        assertEquals(200, link.getResponseCode());
        return uid;
    }

    @Test
    public void resetByEmailSendsTheMailAndOpensTheMailSite() throws Exception {
        String email = Host.newName("u") + "@163.com";
        userWithEmail(email);
        UCenterFindPasswordActivity find = openFindPassword();
        type(find, R.id.input_find_password, email);
        click(find, R.id.submit_find_password);
        // The request runs off the main thread, so the test waits for the confirmation dialog
        // rather than checking right after the click.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The mail must carry a reset link before the dialog's text and button are checked.
        assertTrue(Host.server().lastMessage(email).contains("/resetpassword?token="));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.email_sended);
        assertEquals(app.getString(R.string.prompt_reset_password_dialog, email), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper; idling runs it before the next
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mailSite = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mailSite.getAction());
        assertEquals("http://mail.163.com", mailSite.getDataString());
    }

    @Test
    public void resetByPhoneInThreeSteps() throws Exception {
        String phone = Host.newPhone();
        Host.registerPhoneUser(phone, "secret1");
        UCenterFindPasswordActivity find = openFindPassword();
        click(find, R.id.tab_phone);
        type(find, R.id.input_find_password, phone);
        click(find, R.id.submit_find_password);
        // Step two (the SMS code) is a layout on the same screen that becomes visible once the
        // code is sent.
        View codeStep = find.findViewById(R.id.find_input_phone_validcode_layout);
        until(() -> codeStep.getVisibility() == View.VISIBLE);
        type(find, R.id.input_find_password_phonevalidcode, Host.lastCode(phone));
        click(find, R.id.find_reset_next_step);
        View passwordStep = find.findViewById(R.id.reset_password_input_layout);
        until(() -> passwordStep.getVisibility() == View.VISIBLE);
        type(find, R.id.input_find_reset_password, "newpass1");
        type(find, R.id.input_find_reset_confirm_password, "newpass1");
        click(find, R.id.find_reset_password_save);
        until(find::isFinishing);
        assertEquals(app.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());

        // The old password must now be refused; in UCenterServer, 3002 is the login answer for an
        // unknown name or a wrong password.
        assertEquals(3002, Host.signIn(phone, "secret1").what);
        Host.signedIn(phone, "newpass1");
    }

    /** The change-password screen as a caller starts it while the user of that phone is signed in. */
    private UCenterModifyPasswordActivity openModifyPassword(String phone) throws Exception {
        String uid = Host.registerPhoneUser(phone, "secret1");
        Host.signedIn(phone, "secret1");
        // The change screen is told whose password to change only through this uid extra.
        Intent intent = new Intent(app, UCenterModifyPasswordActivity.class).putExtra("uid", uid);
        return Robolectric.buildActivity(UCenterModifyPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void changePasswordOfTheSignedInUser() throws Exception {
        String phone = Host.newPhone();
        UCenterModifyPasswordActivity modify = openModifyPassword(phone);
        // The screen must stay open after setup for a signed-in user with a uid.
        assertFalse(modify.isFinishing());
        type(modify, R.id.modify_input_old_password, "secret1");
        type(modify, R.id.modify_input_new_password, "changed1");
        type(modify, R.id.modify_input_confirm_password, "changed1");
        click(modify, R.id.submit_modify_password);
        until(modify::isFinishing);
        assertEquals(app.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        Host.signedIn(phone, "changed1");
    }

    @Test
    public void unknownAddressAndWrongSmsCodeAreRefused() throws Exception {
        UCenterFindPasswordActivity find = openFindPassword();
        type(find, R.id.input_find_password, Host.newName("nobody") + "@163.com");
        click(find, R.id.submit_find_password);
        awaitToast(R.string.email_not_register);

        String phone = Host.newPhone();
        Host.registerPhoneUser(phone, "secret1");
        click(find, R.id.tab_phone);
        type(find, R.id.input_find_password, phone);
        click(find, R.id.submit_find_password);
        View codeStep = find.findViewById(R.id.find_input_phone_validcode_layout);
        until(() -> codeStep.getVisibility() == View.VISIBLE);
        String code = Host.lastCode(phone);
        // A wrong code is picked so it can't match by chance: if the real code is 000000, 111111
        // is typed; otherwise 000000.
        type(find, R.id.input_find_password_phonevalidcode, code.equals("000000") ? "111111" : "000000");
        click(find, R.id.find_reset_next_step);
        awaitToast(R.string.prompt_validcode_error);
        // After the refusal the screen stays on the code step and never shows the new-password
        // step.
        assertEquals(View.VISIBLE, codeStep.getVisibility());
        assertEquals(View.GONE, find.findViewById(R.id.reset_password_input_layout).getVisibility());
    }

    @Test
    public void wrongOldPasswordDifferentConfirmAndEmptyFieldAreRefused() throws Exception {
        String phone = Host.newPhone();
        UCenterModifyPasswordActivity modify = openModifyPassword(phone);

        type(modify, R.id.modify_input_new_password, "changed1");
        type(modify, R.id.modify_input_confirm_password, "changed1");
        click(modify, R.id.submit_modify_password);
        // An empty old password is caught on the screen itself: the field error is set at once,
        // without waiting.
        assertEquals(app.getString(R.string.hint_input_old_password), error(modify, R.id.modify_input_old_password).toString());

        type(modify, R.id.modify_input_old_password, "secret1");
        type(modify, R.id.modify_input_confirm_password, "changed2");
        click(modify, R.id.submit_modify_password);
        assertEquals(app.getString(R.string.prompt_confirmPwd_not_match),
                error(modify, R.id.modify_input_confirm_password).toString());
        // No dialog has been shown at this point, so the mismatch was refused before any request
        // was made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(modify, R.id.modify_input_old_password, "wrong99");
        type(modify, R.id.modify_input_confirm_password, "changed1");
        click(modify, R.id.submit_modify_password);
        // The wrong old password gets past the local checks and is refused by the server; the
        // screen stays open and the original password still signs in.
        awaitToast(R.string.modify_failed_wrong_oldpwd);
        assertFalse(modify.isFinishing());
        Host.signedIn(phone, "secret1");
    }
}
