/*
 * Acts as another app calling the client API in UCenterCalled. The setup makes a fresh singleton
 * with the application as its context and a recording handler, binds it to the service Host
 * installed, and waits for the first reply. Each call then yields a reply message by position in
 * the recorded list, and the effects are checked in the local DBHelper and on the server. The walk
 * runs in order: login, token refresh, token upload, profile refresh, photo download, login-state
 * toggles, logout, then unbinding and rebinding.
 */
package com.fentator.ucenter;

import static com.fentator.ucenter.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import com.fentator.ucenter.api.UCenterCalled;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.db.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The client API that other apps call through UCenterCalled. */
@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {
    private Application app;
    private UCenterCalled api;
    /**
     * Every message the client's handler received, in order; index 0 is the reply to binding.
     */
    private List<Message> replies;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // As another app: its own context and handler, then the binding.
        api = UCenterCalled.getUCenterCalledInstance();
        api.setCurrentUIContent(app);
        replies = Host.record(api);
        api.bindService();
        // A first message with what 5 marks the binding as done; calls made before it would go
        // nowhere.
        until(() -> !replies.isEmpty() && replies.get(0).what == 5);
    }

    /**
     * Waits until reply number count, counting from 0, has arrived and returns it; replies after
     * it are left for later calls.
     */
    private Message next(int count) {
        until(() -> replies.size() > count);
        return replies.get(count);
    }

    @Test
    public void anotherAppWalksTheClientCalls() throws Exception {
        String phone = Host.newPhone();
        String uid = Host.registerPhoneUser(phone, "secret1");
        assertFalse(api.getLoginState());
        assertNull(api.getUserInfoFromDB());
        api.userLoginRequest("EC", phone, "secret1", 5002, true);
        // Reply 1 must be 3001 after sign-in, the same code Host.signedIn requires.
        assertEquals(3001, next(1).what);
        assertTrue(api.getLoginState());
        UserInfo stored = api.getUserInfoFromDB();
        assertEquals(uid, stored.mUID);
        DBHelper db = DBHelper.getInstance(app);

        api.refreshToken(uid);
        // The refreshed token arrives asynchronously, so the test waits for the stored token to
        // change and then compares it with the server's eton_token.
        until(() -> !stored.mEtonToken.equals(db.getUserInfoFromDB(uid).mEtonToken));
        assertEquals(db.getUserInfoFromDB(uid).mEtonToken, Host.call("getuserinfo", "uid", uid).getString("eton_token"));

        api.sendHttpBaiduToken(uid, "BDUSS=cookie", "baidu-7");
        until(() -> db.getUserInfoFromDB(uid).mBaiduToken != null);
        assertTrue(db.checkBaiduTokenIsExist(uid));

        // Changes the nickname on the server only, so that the 4001 reply and the local row must
        // both have fetched it.
        Host.call("saveuserinfo", "uid", uid, "nickname", "远端", "phone", phone);
        api.refreshUserInfo();
        Message refreshed = next(2);
        assertEquals(4001, refreshed.what);
        assertEquals("远端", ((UserInfo) refreshed.obj).mNickName);
        assertEquals("远端", api.getUserInfoFromDB().mNickName);

        // The photo is written under external storage, which must be mounted and have free space
        // first.
        Host.mountStorage();
        api.downloadThirdUserPhoto(Host.SERVER + "/avatar/" + uid + ".png");
        Message photo = next(3);
        assertEquals(5001, photo.what);
        File file = new File((String) photo.obj);
        assertEquals("/sdcard/ucenter/cache/image/" + uid + ".png", file.getPath());
        // Deleting the file checks that it really exists at the path given in the 5001 reply.
        assertTrue(file.delete());

        api.setLoginState(uid, false);
        assertFalse(api.getLoginState());
        api.setLoginState(uid, true);
        assertTrue(api.getLoginState());
        api.logoutWithUser("EC", uid);
        until(() -> !api.getLoginState());
        // Logout clears the login state but keeps the user's row in the local DB.
        assertNotNull(db.getUserInfoFromDB(uid));

        api.unBindService();
        assertFalse(api.isBinded());
        api.bindService();
        until(api::isBinded);
    }

    @Test
    public void logoutAndLookupsOfAnUnknownUidAndDownloadOfAMissingUrl() throws Exception {
        String phone = Host.newPhone();
        String uid = Host.registerPhoneUser(phone, "secret1");
        api.userLoginRequest("EC", phone, "secret1", 5002, true);
        assertEquals(3001, next(1).what);

        // Logout of a uid the DB does not hold must leave the signed-in user logged in.
        api.logoutWithUser("EC", "999999999");
        api.downloadThirdUserPhoto(Host.SERVER + "/avatar/missing.png");
        // A download of a missing URL replies 5002 rather than 5001.
        assertEquals(5002, next(2).what);
        assertTrue(api.getLoginState());
        DBHelper db = DBHelper.getInstance(app);
        assertEquals(uid, db.queryUidWithLoginState());
        assertFalse(db.queryUserLoginState("999999999"));
        assertFalse(db.checkBaiduTokenIsExist("999999999"));
        assertNull(db.getUserInfoFromDB("999999999"));
    }
}
