/*
 * Covers the login and register screens as a user would work them. Each test sets up the host,
 * opens the login screen and waits until the application's client is bound. Some tests go on to
 * the register screen through the intent the login screen starts. Outcomes are read from the
 * screens' result, broadcasts and toasts, from the local DBHelper, and by signing in again through
 * Host.
 */
package com.fentator.ucenter;

import static com.fentator.ucenter.Host.click;
import static com.fentator.ucenter.Host.type;
import static com.fentator.ucenter.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fentator.ucenter.aidl.ExternalConstParam;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.db.DBHelper;
import com.fentator.ucenter.ui.UCenterLoginActivity;
import com.fentator.ucenter.ui.UCenterRegisterActivity;
import com.fentator.ucenter.util.AccoutInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sign in from the launcher, register by user name and by phone. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
    /**
     * Robolectric's application for this test, used for strings, broadcasts and the DB.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
    }

    private UCenterLoginActivity openLogin() {
        UCenterLoginActivity login = Robolectric.buildActivity(UCenterLoginActivity.class).setup().get();
        // Screens send their requests through the application's client, so nothing can be typed or
        // clicked until it is bound.
        until(() -> app instanceof UCenterApplication && ((UCenterApplication) app).getUcenterApis().isBinded());
        return login;
    }

    /**
     * Fills the name and password fields and clicks the login button; the reply arrives
     * asynchronously.
     */
    private void signInOnScreen(UCenterLoginActivity login, String account, String password) {
        type(login, R.id.input_username, account);
        type(login, R.id.input_password, password);
        click(login, R.id.loginBtn);
    }

    @Test
    public void signInFromTheLauncherAnswersTheCallerAndStoresTheUser() throws Exception {
        String phone = Host.newPhone();
        String uid = Host.registerPhoneUser(phone, "secret1");
        UCenterLoginActivity login = openLogin();
        signInOnScreen(login, phone, "secret1");
        // The login screen finishes on its own after a successful sign-in.
        until(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        // The caller gets the UserInfo inside a "result" bundle and the typed account as
        // "userName".
        UserInfo user = result.getBundleExtra("result").getParcelable("userInfo");
        assertEquals(uid, user.mUID);
        assertEquals(phone, result.getStringExtra("userName"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Two broadcasts go out in this order: first the external login action, then LOGIN_SUCCESS
        // carrying the uid as "uId".
        assertEquals(ExternalConstParam.ACTION_INTENT_LOGIN, broadcasts.get(0).getAction());
        assertEquals("com.fentator.ucenter.LOGIN_SUCCESS", broadcasts.get(1).getAction());
        assertEquals(uid, broadcasts.get(1).getStringExtra("uId"));

        DBHelper db = DBHelper.getInstance(app);
        assertEquals(uid, db.queryUidWithLoginState());
        // The history row keeps the name and, with remember-password on by default, the password
        // itself and flag 1.
        AccoutInfo stored = db.queryUCenterAllLoginInfo().get(0);
        assertEquals(phone, stored.mLoginName);
        assertEquals("secret1", stored.mPassword);
        assertEquals(1, stored.mIsRememberPW);
        assertNotNull(db.getUserInfoFromDB(uid).mEtonToken);
    }

    /**
     * The register screen is built from the intent the login screen's register button started, so
     * it gets whatever extras the login screen passes.
     */
    private UCenterRegisterActivity openRegister() {
        UCenterLoginActivity login = openLogin();
        click(login, R.id.registerBtn);
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(UCenterRegisterActivity.class, intent).setup().get();
    }

    /**
     * Fills the user-name form, with the password typed twice, and submits it with the given code.
     */
    private void fillEmailForm(UCenterRegisterActivity register, String name, String code) {
        type(register, R.id.register_input_username, name);
        type(register, R.id.register_input_password, "secret1");
        type(register, R.id.register_input_confirm_password, "secret1");
        type(register, R.id.register_input_validcode, code);
        click(register, R.id.register_commit_Btn_email);
    }

    /**
     * The drawable appears only after the picture has been fetched, so the server's last picture
     * code then belongs to this screen's session.
     */
    private void awaitPicture(UCenterRegisterActivity register) {
        ImageView picture = register.findViewById(R.id.validcode);
        until(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
    }

    @Test
    public void registerByUserNameWithThePictureCode() {
        UCenterRegisterActivity register = openRegister();
        awaitPicture(register);
        String name = Host.newName("user");
        fillEmailForm(register, name, Host.server().lastPictureCode());
        until(register::isFinishing);
        assertEquals(app.getString(R.string.prompt_register_success), ShadowToast.getTextOfLatestToast());
        assertEquals(name, Host.signedIn(name, "secret1").mUserName);
    }

    @Test
    public void registerByPhoneWithTheSmsCode() {
        UCenterRegisterActivity register = openRegister();
        awaitPicture(register);
        // Checking the phone radio button swaps the visible form to the phone one.
        register.<android.widget.RadioGroup>findViewById(R.id.register_type_radioGroup).check(R.id.radio_register_phone);
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_by_phone).getVisibility());
        String phone = Host.newPhone();
        type(register, R.id.register_input_phone, phone);
        // Asks the server to send the SMS code, which Host.lastCode then reads back.
        click(register, R.id.get_phone_validcode);
        type(register, R.id.input_phone_validcode, Host.lastCode(phone));
        type(register, R.id.input_phone_nickname, "小明");
        type(register, R.id.input_phone_password, "secret2");
        type(register, R.id.input_phone_comfirmpwd, "secret2");
        click(register, R.id.register_commit_Btn_phone);
        until(register::isFinishing);
        UserInfo user = Host.signedIn(phone, "secret2");
        assertEquals("小明", user.mNickName);
        // A phone registered with its SMS code counts as verified, so mIsActiveTel is 1.
        assertEquals(1, user.mIsActiveTel);
    }

    @Test
    public void wrongPasswordTakenNameAndWrongCodeAreRefused() throws Exception {
        String phone = Host.newPhone();
        Host.registerPhoneUser(phone, "secret1");
        UCenterLoginActivity login = openLogin();
        signInOnScreen(login, phone, "secret9");
        // A wrong password only toasts: the screen stays open and no uid is marked logged in.
        until(() -> app.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(DBHelper.getInstance(app).queryUidWithLoginState());

        UCenterRegisterActivity register = openRegister();
        awaitPicture(register);
        String name = Host.newName("taken");
        // The first registration with this name succeeds, so the second one with the same name
        // must be refused as taken.
        fillEmailForm(register, name, Host.server().lastPictureCode());
        until(register::isFinishing);
        register = openRegister();
        awaitPicture(register);
        fillEmailForm(register, name, Host.server().lastPictureCode());
        until(() -> app.getString(R.string.prompt_username_exsit_failed).equals(ShadowToast.getTextOfLatestToast()));
        String code = Host.server().lastPictureCode();
        // A new picture is fetched; waiting until the server's code changes ensures the old one is
        // no longer current.
        click(register, R.id.reget_validcode);
        until(() -> !code.equals(Host.server().lastPictureCode()));
        // Submits "0000" or "1111", whichever differs from the earlier picture code, so the code
        // check must fail.
        fillEmailForm(register, Host.newName("other"), code.equals("0000") ? "1111" : "0000");
        until(() -> app.getString(R.string.prompt_validcode_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void rememberOffClearsThePasswordAndTheHistoryFillsAndDeletes() throws Exception {
        String phone = Host.newPhone();
        String uid = Host.registerPhoneUser(phone, "secret1");
        UCenterLoginActivity login = openLogin();
        // With remember-password off, the stored row keeps an empty password and flag 0.
        login.<CheckBox>findViewById(R.id.checkbox_remenberPwd).setChecked(false);
        signInOnScreen(login, phone, "secret1");
        until(login::isFinishing);
        DBHelper db = DBHelper.getInstance(app);
        AccoutInfo stored = db.queryUCenterAllLoginInfo().get(0);
        assertEquals("", stored.mPassword);
        assertEquals(0, stored.mIsRememberPW);

        // Clears the login state, so the login screen is shown again rather than treated as
        // already signed in.
        db.updateLoginSateByUid(uid, 0);
        login = openLogin();
        click(login, R.id.username_history);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListAdapter entries = popup.getContentView().<ListView>findViewById(R.id.popup_list).getAdapter();
        // The single history row is the account just used.
        assertEquals(1, entries.getCount());
        View entry = entries.getView(0, null, null);
        entry.findViewById(R.id.popup_item_username).performClick();
        assertEquals(phone, login.<EditText>findViewById(R.id.input_username).getText().toString());
        // Choosing the entry fills the name only; with nothing remembered, the password stays
        // empty and the checkbox unchecked.
        assertEquals("", login.<EditText>findViewById(R.id.input_password).getText().toString());
        assertFalse(login.<CheckBox>findViewById(R.id.checkbox_remenberPwd).isChecked());

        // Deleting asks for confirmation; the positive button removes the row, and the idle lets
        // the list update.
        entry.findViewById(R.id.popup_item_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, entries.getCount());
        // With no rows left, the history query returns null rather than an empty list.
        assertNull(db.queryUCenterAllLoginInfo());
    }
}
