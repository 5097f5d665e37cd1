/*
 * Covers third-party sign-in through a web page, and the profile screen's view, edit, photo and
 * validation paths, under Robolectric. For sign-in, the test plays the browser itself. It reads
 * the URL the WebView was told to load, sends the form GET and POST over HttpURLConnection, and
 * follows the redirect by hand. It then passes the callback URL to the WebView's client, which
 * turns it into the UserInfo the screen returns. Profile tests sign a user in through Host and
 * open UserInfoActivity with that UserInfo. Gallery, crop and camera results are fed in with
 * receiveResult or callOnActivityResult, because none of those apps run.
 */
package com.fentator.ucenter;

import static com.fentator.ucenter.Host.click;
import static com.fentator.ucenter.Host.error;
import static com.fentator.ucenter.Host.type;
import static com.fentator.ucenter.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.db.DBHelper;
import com.fentator.ucenter.ui.UCenterLoginActivity;
import com.fentator.ucenter.ui.UCenterThirdPartLoginActivity;
import com.fentator.ucenter.ui.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Third-party sign-in, and viewing and editing the profile. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyProfileTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
    }

    @Test
    public void signInThroughQqStoresAThirdPartyUser() throws Exception {
        UCenterLoginActivity login = Robolectric.buildActivity(UCenterLoginActivity.class).setup().get();
        // Waits for the API binding, as in PasswordTest, before the QQ button is pressed.
        until(() -> ((UCenterApplication) app).getUcenterApis().isBinded());
        click(login, R.id.login_by_qq);
        // The QQ button starts the third-party screen for a result; that request's intent builds
        // the screen and later carries the result back to login.
        IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        UCenterThirdPartLoginActivity third = Robolectric.buildActivity(UCenterThirdPartLoginActivity.class,
                request.intent).setup().get();
        WebView web = third.findViewById(R.id.WebView);
        // The screen asks for its sign-in URL asynchronously, so the test waits until the WebView
        // has been given one.
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith(Host.SERVER + "/thirdlogin?sid="));
        // The session cookie is kept for the callback over HTTPS only.
        assertNull(CookieManager.getInstance().getCookie("http://callback.example/callBack.php"));
        // The cookie value is built from the page's sid: for ...?sid=ab12 the HTTPS cookie must
        // read THIRDSESSION=ab12.
        assertEquals("THIRDSESSION=" + Uri.parse(page).getQueryParameter("sid"),
                CookieManager.getInstance().getCookie("https://callback.example/callBack.php"));

        // The browser's part: the sign-in form, its post, the redirect to the callback.
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        assertTrue(Host.read(form).contains("name=\"sid\""));
        HttpURLConnection post = (HttpURLConnection) new URL(Host.SERVER + "/thirdlogin").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // A fresh name each run makes the sign-in create a new user rather than reuse one from
            // an earlier test.
            out.write(("sid=" + Uri.parse(page).getQueryParameter("sid") + "&name=" + Host.newName("qq")).getBytes());
        }
        assertEquals(302, post.getResponseCode());
        String callback = post.getHeaderField("Location");
        assertEquals(200, ((HttpURLConnection) new URL(callback).openConnection()).getResponseCode());
        // Robolectric's WebView loads nothing, so the page-finished callback that the screen's
        // client reacts to is called by hand with the callback URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, callback);
        until(third::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
        Intent result = shadowOf(third).getResultIntent();
        UserInfo user = result.getParcelableExtra("data");
        // The uid and group title come from the callback URL's query.
        assertEquals(Uri.parse(callback).getQueryParameter("uid"), user.mUID);
        assertEquals("新手上路", user.mGrouptitle);
        // Handing the result back to the login screen must finish it, flagged as a third-party
        // sign-in.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue(login.isFinishing());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("isThirdPartLogin", false));
        // The user is also stored locally, marked as third-party, and recorded as the signed-in
        // uid.
        UserInfo stored = DBHelper.getInstance(app).getUserInfoFromDB(user.mUID);
        assertEquals(1, stored.mIsThird);
        assertEquals(user.mNickName, stored.mNickName);
        assertEquals(user.mUID, DBHelper.getInstance(app).queryUidWithLoginState());
    }

    @Test
    public void aCallbackWithoutActivationFlagsStillSignsIn() {
        Intent intent = new Intent(app, UCenterThirdPartLoginActivity.class).putExtra("type", 2);
        UCenterThirdPartLoginActivity third = Robolectric.buildActivity(UCenterThirdPartLoginActivity.class,
                intent).setup().get();
        WebView web = third.findViewById(R.id.WebView);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        // This callback has no isactiveOfphone and an empty isactiveOfemail; both flags must still
        // come out as 0 rather than fail the sign-in.
        shadowOf(web).getWebViewClient().onPageFinished(web,
                Host.SERVER + "/callBack.php?uid=7&usernamenameOfThird=qq&isactiveOfemail=");
        until(third::isFinishing);
        UserInfo user = shadowOf(third).getResultIntent().getParcelableExtra("data");
        assertEquals("7", user.mUID);
        assertEquals(0, user.mIsActiveEmail);
        assertEquals(0, user.mIsActiveTel);
    }

    private UserInfoActivity openProfile(UserInfo user) {
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra("userinfo", user);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // Typing waits until the save button is enabled, so input is not made before the screen is
        // ready.
        until(() -> profile.findViewById(R.id.save_reset_userinfo).isEnabled());
        return profile;
    }

    @Test
    public void editTheProfileWithACroppedPhoto() throws Exception {
        String phone = Host.newPhone();
        String uid = Host.registerPhoneUser(phone, "secret1");
        UserInfoActivity profile = openProfile(Host.signedIn(phone, "secret1"));
        // A user registered by phone shows the phone as checked and the email as unchecked.
        assertEquals(phone, profile.<EditText>findViewById(R.id.reset_phone_number).getText().toString());
        assertEquals(app.getString(R.string.account_checked),
                profile.<TextView>findViewById(R.id.phone_account_prompt).getText().toString());
        assertEquals(app.getString(R.string.account_unchecked),
                profile.<TextView>findViewById(R.id.email_account_prompt).getText().toString());

        type(profile, R.id.reset_nickname, "新昵称");
        profile.<RadioGroup>findViewById(R.id.reset_gender).check(R.id.gender_boy);
        String email = Host.newName("me") + "@example.com";
        type(profile, R.id.reset_email, email);

        // The gallery and the crop screen are other apps: their results are the host's part.
        Host.mountStorage();
        click(profile, R.id.selectImageBtn);
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the pick with an image Uri must make the screen start a crop of it.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop answers with an 80x80 Bitmap in the data extra, which the screen must save as
        // headimg_new.jpg.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        File photo = new File("/sdcard/ucenter/cache/image/headimg_new.jpg");
        try {
            assertTrue(photo.exists());
            click(profile, R.id.save_reset_userinfo);
            until(profile::isFinishing);
            assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
            // 104 is the result code the profile screen finishes with after a successful save.
            assertEquals(104, shadowOf(profile).getResultCode());

            JSONObject saved = Host.call("getuserinfo", "uid", uid);
            assertEquals("新昵称", saved.getString("nickname"));
            // Checking gender_boy is saved as gender 1.
            assertEquals("1", saved.getString("gender"));
            assertEquals(email, saved.getString("email"));
            // A newly entered email is saved unverified.
            assertEquals("0", saved.getString("isactiveOfemail"));
            try (InputStream avatar = new URL(saved.getString("avatar")).openStream()) {
                // The uploaded avatar served back must match the saved file byte for byte.
                assertArrayEquals(Files.readAllBytes(photo.toPath()), avatar.readAllBytes());
            }
            assertEquals("新昵称", DBHelper.getInstance(app).getUserInfoFromDB(uid).mNickName);
        } finally {
            // The photo sits on shared storage outside the test's data, so it is deleted even when
            // an assertion fails.
            photo.delete();
        }
    }

    @Test
    public void takenEmailPlusInNicknameAndWrongPhoneAreRefused() throws Exception {
        String email = Host.newName("taken") + "@example.com";
        String other = Host.registerNameUser(Host.newName("other"), "secret1");
        // In UCenterServer, 4003 is the answer for a successful saveuserinfo, so this email now
        // belongs to the other account.
        assertEquals(4003, Host.call("saveuserinfo", "uid", other, "email", email).getInt("status"));
        String name = Host.newName("me");
        Host.registerNameUser(name, "secret1");
        UserInfoActivity profile = openProfile(Host.signedIn(name, "secret1"));

        type(profile, R.id.reset_email, email);
        click(profile, R.id.save_reset_userinfo);
        until(() -> app.getString(R.string.save_failed_email_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());

        // Dialogs are reset so that the check at the end sees only dialogs from the steps below.
        ShadowAlertDialog.reset();
        type(profile, R.id.reset_email, "");
        type(profile, R.id.reset_nickname, "a+b");
        click(profile, R.id.save_reset_userinfo);
        // A plus sign in the nickname is refused on the screen with a field error, before saving.
        assertEquals(app.getString(R.string.plus_char), error(profile, R.id.reset_nickname).toString());

        type(profile, R.id.reset_nickname, "ab");
        type(profile, R.id.reset_phone_number, "12345");
        click(profile, R.id.save_reset_userinfo);
        // A five-digit phone gets a field error, and no dialog appears, so no request was made.
        assertEquals(app.getString(R.string.prompt_wrong_phone), error(profile, R.id.reset_phone_number).toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theCameraPhotoIsCroppedAfterTheProcessWasKilled() throws Exception {
        String phone = Host.newPhone();
        Host.registerPhoneUser(phone, "secret1");
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra("userinfo", Host.signedIn(phone, "secret1"));
        ActivityController<UserInfoActivity> before = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        Host.mountStorage();
        click(before.get(), R.id.takePhotoBtn);
        IntentForResult camera = shadowOf(before.get()).getNextStartedActivityForResult();
        // The camera was told to write to the file in EXTRA_OUTPUT; that path is what must
        // survive.
        File photo = new File(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        try {
            // The camera writes its photo while Android kills this process, keeping the saved state.
            Files.write(photo.toPath(), new byte[] {1});
            Bundle saved = new Bundle();
            // The state is saved the way Android saves it before killing the process: after pause
            // and stop.
            before.pause().stop().saveInstanceState(saved);
            // newTakePhotoPath is static, and clearing it imitates a new process, so the restored
            // screen must get the path from the saved Bundle.
            Field path = UserInfoActivity.class.getDeclaredField("newTakePhotoPath");
            path.setAccessible(true);
            path.set(null, null);
            UserInfoActivity after = Robolectric.buildActivity(UserInfoActivity.class, intent).setup(saved).get();
            // The camera answers with no data Intent, so the crop can only use the path restored
            // from saved state; the crop request must point at that file.
            shadowOf(after).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
            assertEquals(Uri.fromFile(photo), shadowOf(after).getNextStartedActivityForResult().intent.getData());
        } finally {
            photo.delete();
        }
    }
}
