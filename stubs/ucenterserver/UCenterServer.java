/*
 * Stand-in for the user-center server that RemoteUCenterService talks to; the real server can't be
 * had. It keeps everything in memory: accounts (user name, email, phone, each unique), picture and
 * SMS codes, mails, tokens, verification, profiles and photos, and a plain third-party sign-in page
 * standing in for QQ, Sina and Baidu. SMS codes and mails are printed on its console and kept for
 * lastMessage(); the newest picture code is kept for lastPictureCode(). Answers are JSON with the
 * status codes that the app's screens switch on.
 *
 * Run alone: java stubs/ucenterserver/UCenterServer.java [port]   (default 18086)
 */
package ucenterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class UCenterServer {
    public static final int DEFAULT_PORT = 18086;
    private static final String[] PROVIDERS = {null, "baidu", "qq", "sina"};

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> pictureCodes = new HashMap<>();   // session cookie -> code
    private final Map<String, String> smsCodes = new HashMap<>();       // phone -> code
    private final Map<String, String[]> mailLinks = new HashMap<>();    // token -> {kind, uid, address}
    private final Map<String, String> thirdSessions = new HashMap<>();  // sid -> provider
    private final Map<String, String> outbox = new HashMap<>();         // address -> last message
    private String lastPictureCode;
    private int nextUid = 10001;

    static class User {
        String uid, username, nickname, password, email, phone, gender = "0";
        String token, baiduToken, third, regdate;
        boolean emailActive, phoneActive;
        byte[] photo;
    }

    public UCenterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new UCenterServer(port);
        System.out.println("user-center stand-in on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS or mail sent to that phone number or address, or null. */
    public synchronized String lastMessage(String address) {
        return outbox.get(address);
    }

    public synchronized String lastPictureCode() {
        return lastPictureCode;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                if (path.startsWith("/ucenter/")) {
                    api(ex, path.substring(9), form, base);
                } else {
                    page(ex, path, form, base);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange ex, String call, Map<String, String> f, String base) throws IOException {
        User user = byField("uid", f.get("uid"));
        String phone = f.get("phone");
        switch (call) {
            case "validcode": {
                String session = cookie(ex, "UCSESSION");
                if (session == null) {
                    session = token();
                    ex.getResponseHeaders().add("Set-Cookie", "UCSESSION=" + session + "; Path=/");
                }
                lastPictureCode = digits(4);
                pictureCodes.put(session, lastPictureCode);
                send(ex, 200, "image/png", picture(lastPictureCode));
                return;
            }
            case "smscode":
                sendSmsCode(phone);
                json(ex, 1);
                return;
            case "register": {
                int status = register(f, cookie(ex, "UCSESSION"));
                json(ex, status, "describe", status == 1001 ? String.valueOf(nextUid - 1) : null);
                return;
            }
            case "login":
                login(ex, f.get("username"), f.get("password"), base);
                return;
            case "logout":
                if (user != null) {
                    user.token = null;
                }
                json(ex, user != null ? 1 : 0);
                return;
            case "thirdparturl": {
                String provider = provider(f.get("type"));
                if (provider == null) {
                    json(ex, 2003);
                    return;
                }
                String sid = token();
                thirdSessions.put(sid, provider);
                json(ex, 2002, "describe", base + "/thirdlogin?sid=" + sid, "extravalue", "THIRDSESSION=" + sid);
                return;
            }
            case "findpassword":
                json(ex, findPassword(f.get("type"), f.get("address"), base));
                return;
            case "verifyphone":
                if (byField("phone", phone) == null) {
                    json(ex, 4017);
                } else {
                    sendSmsCode(phone);
                    json(ex, 4018);
                }
                return;
            case "verifyphonecode":
                json(ex, codeMatches(phone, f.get("validcode")) ? 4020 : 4019);
                return;
            case "findpasswordbyphone": {
                User owner = byField("phone", phone);
                boolean ok = owner != null && codeMatches(phone, f.get("validcode")) && !empty(f.get("newpassword"));
                if (ok) {
                    owner.password = f.get("newpassword");
                    smsCodes.remove(phone);
                }
                json(ex, ok ? 4021 : 4022);
                return;
            }
            case "modifypassword":
                if (user == null || empty(f.get("newpassword"))) {
                    json(ex, 4009);
                } else if (!user.password.equals(f.get("oldpassword"))) {
                    json(ex, 4008);
                } else {
                    user.password = f.get("newpassword");
                    json(ex, 4007);
                }
                return;
            case "getuserinfo":
            case "refreshuser":
                if (user == null) {
                    json(ex, 4002);
                    return;
                }
                if ("1".equals(f.get("newtoken"))) {
                    user.token = token();
                }
                userJson(ex, 4001, user, base);
                return;
            case "saveuserinfo":
                json(ex, saveUserInfo(user, f));
                return;
            case "baidutoken":
                if (user == null) {
                    json(ex, 0);
                } else {
                    user.baiduToken = "bd" + token();
                    json(ex, 1, "describe", user.baiduToken);
                }
                return;
            case "reactiveemail": {
                String email = f.get("email");
                if (user == null || empty(email)) {
                    json(ex, 1011);
                } else if (takenByOther("email", email, user)) {
                    json(ex, 1010);
                } else {
                    String link = mailLink("activeemail", user, email, base);
                    deliver(email, "请打开链接验证邮箱 " + link);
                    json(ex, 1009);
                }
                return;
            }
            case "activephone":
                if (user == null) {
                    json(ex, 4026);
                } else if (takenByOther("phone", phone, user)) {
                    json(ex, 4025);
                } else if (!codeMatches(phone, f.get("validcode"))) {
                    json(ex, 4024);
                } else {
                    user.phone = phone;
                    user.phoneActive = true;
                    smsCodes.remove(phone);
                    json(ex, 4023);
                }
                return;
            default:
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private int register(Map<String, String> f, String session) {
        String type = f.get("registertype");
        String phone = f.get("phone");
        if (empty(f.get("password"))) {
            return 1005;
        }
        if ("3".equals(type)) {
            String code = session == null ? null : pictureCodes.remove(session);
            if (code == null || !code.equals(f.get("validcode"))) {
                return 1006;
            }
            if (empty(f.get("username"))) {
                return 1005;
            }
            if (byField("username", f.get("username")) != null) {
                return 1002;
            }
            if (!empty(f.get("email")) && byField("email", f.get("email")) != null) {
                return 1003;
            }
            User user = newUser(f.get("username"), f.get("password"));
            user.nickname = f.get("nickname");
            user.email = empty(f.get("email")) ? null : f.get("email");
            return 1001;
        }
        if ("4".equals(type) && !empty(phone)) {
            if (byField("phone", phone) != null) {
                return 1004;
            }
            if (!codeMatches(phone, f.get("validcode"))) {
                return 1006;
            }
            smsCodes.remove(phone);
            User user = newUser(phone, f.get("password"));
            user.nickname = f.get("nickname");
            user.phone = phone;
            user.phoneActive = true;
            return 1001;
        }
        return 1005;
    }

    private void login(HttpExchange ex, String name, String password, String base) throws IOException {
        User user = byField("username", name);
        String by = "username";
        if (user == null) {
            user = byField("email", name);
            by = "email";
        }
        if (user == null) {
            user = byField("phone", name);
            by = "phone";
        }
        if (user == null || !user.password.equals(password)) {
            json(ex, 3002);
        } else if (by.equals("email") && !user.emailActive) {
            json(ex, 3012);
        } else if (by.equals("phone") && !user.phoneActive) {
            json(ex, 3013);
        } else {
            user.token = token();
            userJson(ex, 3001, user, base);
        }
    }

    private int findPassword(String type, String address, String base) {
        if (empty(address)) {
            return 4015;
        }
        if ("6000".equals(type)) {
            User user = byField("email", address);
            if (user == null) {
                return 4011;
            }
            if (!user.emailActive) {
                return 4012;
            }
            deliver(address, "请打开链接重置密码 " + mailLink("resetpassword", user, address, base));
            return 4010;
        }
        if ("6001".equals(type)) {
            User user = byField("phone", address);
            if (user == null) {
                return 4013;
            }
            if (!user.phoneActive) {
                return 4014;
            }
            sendSmsCode(address);
            return 4010;
        }
        return 4015;
    }

    private int saveUserInfo(User user, Map<String, String> f) {
        if (user == null) {
            return 4006;
        }
        String email = empty(f.get("email")) ? null : f.get("email");
        String phone = empty(f.get("phone")) ? null : f.get("phone");
        if (takenByOther("email", email, user)) {
            return 4004;
        }
        if (takenByOther("phone", phone, user)) {
            return 4005;
        }
        if (email == null ? user.email != null : !email.equals(user.email)) {
            user.email = email;
            user.emailActive = false;
        }
        if (phone == null ? user.phone != null : !phone.equals(user.phone)) {
            user.phone = phone;
            user.phoneActive = false;
        }
        user.nickname = f.get("nickname");
        user.gender = f.get("gender");
        if (!empty(f.get("photo"))) {
            user.photo = Base64.getDecoder().decode(f.get("photo"));
        }
        return 4003;
    }

    /** The pages a browser opens: third-party sign-in, its callback, avatars and mail links. */
    private void page(HttpExchange ex, String path, Map<String, String> f, String base) throws IOException {
        if (path.equals("/thirdlogin")) {
            String provider = thirdSessions.get(f.get("sid"));
            if (provider == null) {
                html(ex, 400, "会话已失效");
            } else if (!ex.getRequestMethod().equals("POST")) {
                html(ex, 200, "<h3>" + provider + " 登录</h3><form method=\"post\" action=\"/thirdlogin\">"
                        + "<input type=\"hidden\" name=\"sid\" value=\"" + f.get("sid") + "\">"
                        + "<input name=\"name\"><button type=\"submit\">登录</button></form>");
            } else if (empty(f.get("name"))) {
                html(ex, 400, "请输入账号");
            } else {
                thirdSessions.remove(f.get("sid"));
                ex.getResponseHeaders().add("Location", callbackUrl(thirdUser(provider, f.get("name")), provider, base));
                send(ex, 302, "text/plain", new byte[0]);
            }
        } else if (path.equals("/callBack.php")) {
            html(ex, 200, "登录成功");
        } else if (path.startsWith("/avatar/") && byField("uid", path.substring(8).replace(".png", "")) != null) {
            User user = byField("uid", path.substring(8).replace(".png", ""));
            send(ex, 200, "image/png", user.photo != null ? user.photo : picture(user.uid));
        } else if (mailLinks.containsKey(f.get("token"))) {
            String[] link = mailLinks.remove(f.get("token"));
            User user = byField("uid", link[1]);
            if (link[0].equals("activeemail")) {
                user.email = link[2];
                user.emailActive = true;
                html(ex, 200, "邮箱 " + link[2] + " 已验证");
            } else {
                user.password = digits(8);
                System.out.println("[password of " + user.uid + " reset to] " + user.password);
                html(ex, 200, "新密码: " + user.password);
            }
        } else {
            html(ex, 404, "not found");
        }
    }

    private User thirdUser(String provider, String name) {
        String third = provider + ":" + name;
        User user = byField("third", third);
        if (user == null) {
            user = newUser(provider + "_" + name, token());
            user.third = third;
            user.nickname = name;
        }
        user.token = token();
        return user;
    }

    private String callbackUrl(User u, String provider, String base) {
        return base + "/callBack.php?uid=" + u.uid + "&usernamenameOfThird=" + provider
                + "&username=" + encode(u.username) + "&nickname=" + encode(u.nickname)
                + "&credits=0&isactiveOfemail=" + (u.emailActive ? 1 : 0)
                + "&isactiveOfphone=" + (u.phoneActive ? 1 : 0) + "&eton_token=" + u.token
                + "&email=" + (u.email == null ? "" : u.email) + "&phone=" + (u.phone == null ? "" : u.phone)
                + "&avatar=" + base + "/avatar/" + u.uid + ".png&permissionList=1&childPermission=1"
                + "&dateline=" + u.regdate + "&grade=" + encode("新手上路");
    }

    private void userJson(HttpExchange ex, int status, User u, String base) throws IOException {
        boolean avatar = u.photo != null || u.third != null;
        json(ex, status, "uid", u.uid, "username", u.username, "nickname", u.nickname, "email", u.email,
                "phone", u.phone, "isactiveOfemail", u.emailActive ? "1" : "0",
                "isactiveOfphone", u.phoneActive ? "1" : "0", "gender", u.gender, "credits", "0",
                "grade", "新手上路", "permissionList", "1", "childPermission", "1", "eton_token", u.token,
                "dateline", u.regdate, "avatar", avatar ? base + "/avatar/" + u.uid + ".png" : null);
    }

    private User newUser(String username, String password) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.username = username;
        user.password = password;
        user.regdate = String.valueOf(System.currentTimeMillis() / 1000);
        users.add(user);
        return user;
    }

    private User byField(String field, String value) {
        if (empty(value)) {
            return null;
        }
        for (User u : users) {
            String v = field.equals("uid") ? u.uid : field.equals("username") ? u.username
                    : field.equals("email") ? u.email : field.equals("phone") ? u.phone : u.third;
            if (value.equals(v)) {
                return u;
            }
        }
        return null;
    }

    private boolean takenByOther(String field, String value, User me) {
        User owner = byField(field, value);
        return owner != null && owner != me;
    }

    private static String provider(String type) {
        try {
            return PROVIDERS[Integer.parseInt(type)];
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void sendSmsCode(String phone) {
        if (!empty(phone)) {
            String code = digits(6);
            smsCodes.put(phone, code);
            deliver(phone, "您的验证码是 " + code);
        }
    }

    private boolean codeMatches(String phone, String code) {
        return phone != null && code != null && code.equals(smsCodes.get(phone));
    }

    private String mailLink(String kind, User user, String address, String base) {
        String token = token();
        mailLinks.put(token, new String[] {kind, user.uid, address});
        return base + "/" + kind + "?token=" + token;
    }

    private void deliver(String address, String text) {
        outbox.put(address, text);
        System.out.println("[to " + address + "] " + text);
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** Digits drawn as seven-segment figures, so no font is needed. */
    private static byte[] picture(String text) {
        // segments a b c d e f g of 0 to 9, bit 6 is a
        int[] segs = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};
        int[][] rects = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2},
                {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage image = new BufferedImage(20 * text.length() + 8, 34, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1E4E8C));
        for (int i = 0; i < text.length(); i++) {
            int seg = Character.isDigit(text.charAt(i)) ? segs[text.charAt(i) - '0'] : 0x7F;
            for (int s = 0; s < 7; s++) {
                if ((seg & (0x40 >> s)) != 0) {
                    g.fillRect(6 + 20 * i + rects[s][0], 4 + rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return form;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String encode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A JSON object of the status and the pairs (name, value) whose value is not null. */
    private static void json(HttpExchange ex, int status, String... pairs) throws IOException {
        StringBuilder s = new StringBuilder("{\"status\":").append(status);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                s.append(",\"").append(pairs[i]).append("\":\"")
                        .append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        send(ex, 200, "application/json; charset=utf-8", s.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int code, String body) throws IOException {
        String page = "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
