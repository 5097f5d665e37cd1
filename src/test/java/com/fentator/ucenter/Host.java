/*
 * Runs the app's Android side under Robolectric together with the local UCenterServer and works
 * the screens in tests' place. setUp must run before each test: it keeps one server per JVM,
 * resets the client and DB singletons, and binds the service for Robolectric's new application.
 * until pumps the main looper, on which handlers and screens post their work, while background
 * requests finish. The other helpers post forms to the server, read codes from its outbox,
 * register and sign in users, record handler messages, and type into or click views.
 */
package com.fentator.ucenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.fentator.ucenter.api.UCenterCalled;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.db.DBHelper;
import com.fentator.ucenter.service.RemoteUCenterService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ucenterserver.UCenterServer;

/**
 * Android's part under Robolectric: the stand-in server, the service created and bound as Android
 * would, the main looper run until replies arrive, and the user's own steps.
 */
public final class Host {
    /**
     * The address every server call goes to; it uses UCenterServer.DEFAULT_PORT, the same port
     * setUp starts the server on.
     */
    public static final String SERVER = "http://localhost:" + UCenterServer.DEFAULT_PORT;
    /**
     * Created on the first setUp and kept for the whole JVM, so users registered by earlier tests
     * stay on it; hence the random names and phones.
     */
    private static UCenterServer server;
    /**
     * One shared source for the random phones and names.
     */
    private static final Random random = new Random();

    private Host() {
    }

    /** Before each test: a fresh client and DB for Robolectric's new application, the service bound. */
    public static Application setUp() throws Exception {
        if (server == null) {
            server = new UCenterServer(UCenterServer.DEFAULT_PORT);
        }
        // Both singletons would otherwise still point at the previous test's application and
        // database; clearing them makes the next getInstance build fresh ones.
        UCenterCalled.mUCenterCalled = null;
        // The DBHelper singleton field is private, so it is cleared by reflection under the name
        // "dbHelper".
        java.lang.reflect.Field db = DBHelper.class.getDeclaredField("dbHelper");
        db.setAccessible(true);
        db.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The service is created as Android would create it, and its binder is what any
        // bindService for that component now receives.
        RemoteUCenterService service = Robolectric.setupService(RemoteUCenterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteUCenterService.class), service.onBind(new Intent()));
        return app;
    }

    public static UCenterServer server() {
        return server;
    }

    /** Runs the main looper until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // Gives up after 15 seconds with an AssertionError rather than hanging the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything already posted to the main looper, such as handler replies
            // and screen callbacks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets background threads, such as HTTP requests and the server,
                // make progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Mounted external storage with room, as a device has. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers stats of 10000 blocks, all free and available, for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
    }

    public static String newPhone() {
        // "138" plus eight zero-padded random digits; nextInt 4521 gives "13800004521", which fits
        // the 13x phone pattern the screens check.
        return "138" + String.format("%08d", random.nextInt(100000000));
    }

    public static String newName(String prefix) {
        // The prefix plus the random int in hex; -1 gives "vffffffff" for prefix "v".
        return prefix + Integer.toHexString(random.nextInt());
    }

    /** The digits of the last SMS code or mail link token sent to that address. */
    public static String lastCode(String address) {
        // Waits for the server to have sent something to that address, since sending runs
        // asynchronously.
        until(() -> server.lastMessage(address) != null);
        // Group 1 catches six digits ending the message, as in an SMS code, and group 2 an http
        // link, as in a mail; the first match found wins.
        Matcher m = Pattern.compile("(\\d{6})$|(http\\S+)").matcher(server.lastMessage(address));
        m.find();
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** A test's own call to the stand-in: posts the form (name, value, ...) and reads the JSON. */
    public static JSONObject call(String api, String... form) throws Exception {
        return request(null, api, form);
    }

    /**
     * The form lists names and values in turn; only the values are URL-encoded, so ("uid", "42",
     * "q", "a b") becomes "uid=42&q=a+b".
     */
    private static JSONObject request(String cookie, String api, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // Every API name maps to a path under /ucenter/ on the server, and each call is a POST
        // with a form body.
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/ucenter/" + api).openConnection();
        conn.setDoOutput(true);
        // A cookie ties the call to an earlier server session, as registerNameUser needs.
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(read(conn));
    }

    public static String read(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is read before decoding, so multi-byte UTF-8 text is not cut apart.
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** A user registered by phone on the stand-in (the phone is verified); its uid. */
    public static String registerPhoneUser(String phone, String password) throws Exception {
        // Registration by phone (type "4") needs the SMS code the server sends first; lastCode
        // reads it back.
        call("smscode", "phone", phone);
        JSONObject reply = call("register", "registertype", "4", "phone", phone, "password", password,
                "validcode", lastCode(phone));
        // 1001 is the status the server must answer for registration to count, and "describe" then
        // holds the new uid.
        assertEquals(1001, reply.getInt("status"));
        return reply.getString("describe");
    }

    /** A user registered by name with the picture code of its own session; its uid. */
    public static String registerNameUser(String name, String password) throws Exception {
        HttpURLConnection picture = (HttpURLConnection) new URL(SERVER + "/ucenter/validcode").openConnection();
        // Reading a header sends the request; the cookie's name=value, before the first ';',
        // identifies the session the picture code belongs to.
        String cookie = picture.getHeaderField("Set-Cookie").split(";")[0];
        // Type "3" registration must come from the same session as the picture, hence the cookie,
        // and uses the picture code the server last generated.
        JSONObject reply = request(cookie, "register", "registertype", "3", "username", name,
                "password", password, "validcode", server.lastPictureCode());
        assertEquals(1001, reply.getInt("status"));
        return reply.getString("describe");
    }

    /** Signs in through the client API as the screens do; the reply that reached its handler. */
    public static Message signIn(String account, String password) {
        // Uses the application's own client, the one the screens use, not a new instance.
        UCenterCalled api = ((UCenterApplication) RuntimeEnvironment.getApplication()).getUcenterApis();
        // Replaces the client's handler, so replies go to this list from now on.
        List<Message> replies = record(api);
        if (!api.isBinded()) {
            api.bindService();
            until(api::isBinded);
        }
        api.userLoginRequest("EC", account, password, 5002, true);
        // Skips messages with what 5, the binding reply, and returns the first other reply to
        // reach the handler.
        until(() -> !replies.isEmpty() && replies.get(replies.size() - 1).what != 5);
        return replies.get(replies.size() - 1);
    }

    /**
     * Signs in, requires reply 3001 and returns the UserInfo carried in that reply.
     */
    public static UserInfo signedIn(String account, String password) {
        Message reply = signIn(account, password);
        assertEquals(3001, reply.what);
        return (UserInfo) reply.obj;
    }

    /** Sets a handler on the client that keeps a copy of every message. */
    public static List<Message> record(UCenterCalled api) {
        List<Message> replies = new ArrayList<>();
        // The handler runs on the main looper, so replies are delivered only while until or
        // another idle pumps it.
        api.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        return replies;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        // performClick runs the view's click listener synchronously; any work it posts still needs
        // a looper idle.
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * The field's error text, or null if none is set.
     */
    public static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }
}
