// Stand-in for the account API server (retrofit/ixdetor/HttpRequestIxdetorApi; the real host can't
// be reached from this machine). Sign-up by phone number, sign-in (plain and encrypted-token
// forms) and FCM registration, with accounts kept in memory.
// Start: java stubs/servers/stubs/AccountApiStub.java PORT
// and point the app at it with -Drakucom.ixdetor.url=http://127.0.0.1:PORT/
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class AccountApiStub {
    /** Return codes the app handles. */
    static final int OK = 0, ALREADY_EXISTS = 1, LOGIN_NG = 2001, LOCKED = 2002, SIGN_IN_NG = 2101;

    static final class Account {
        final String uid, telNo;
        String password, registrationId = "", token = "";
        boolean locked;

        Account(String uid, String password, String telNo) {
            this.uid = uid;
            this.password = password;
            this.telNo = telNo;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new AccountApiStub().start(port);
        System.out.println("account API stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = CommunityApiStub.serve(port, this::handle);
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account directly (as one made earlier on another device). */
    public void addAccount(String uid, String password, String telNo, boolean locked) {
        Account a = new Account(uid, password, telNo);
        a.locked = locked;
        accounts.put(uid, a);
    }

    public String registrationIdOf(String uid) {
        Account a = accounts.get(uid);
        return a == null ? null : a.registrationId;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = CommunityApiStub.query(ex.getRequestURI().getRawQuery());
        if (!ex.getRequestMethod().equals("POST")) {
            CommunityApiStub.send(ex, 405, "{}");
            return;
        }
        switch (path) {
            case "/common/admission/rkxrkJoin/encryptedToken/" -> {
                String telNo = q.getOrDefault("telno", "");
                if (telNo.isBlank()) {
                    CommunityApiStub.send(ex, 200, result(null, -1, "telno required", true));
                    return;
                }
                for (Account a : accounts.values()) {
                    if (a.telNo.equals(telNo)) {
                        CommunityApiStub.send(ex, 200, result(null, ALREADY_EXISTS, "already exists", true));
                        return;
                    }
                }
                Account a = new Account("U" + (100000 + random.nextInt(900000)), randomText(10), telNo);
                accounts.put(a.uid, a);
                a.token = randomText(24);
                CommunityApiStub.send(ex, 200, result(a, OK, "OK", true));
            }
            case "/common/authentication/rkxrkAuthenticate/encryptedToken/" -> signIn(ex, q, true);
            case "/common/authentication/rkxrkAuthenticate/" -> signIn(ex, q, false);
            case "/common/push/fcmRegist/" -> {
                Account a = accounts.get(q.getOrDefault("uid", ""));
                if (a == null || !a.password.equals(q.get("pwd"))) {
                    CommunityApiStub.send(ex, 200, result(null, LOGIN_NG, "login NG", false));
                    return;
                }
                a.registrationId = q.getOrDefault("registrationid", "");
                CommunityApiStub.send(ex, 200, result(a, OK, "OK", false));
            }
            default -> CommunityApiStub.send(ex, 404, "{}");
        }
    }

    /** Checks uid, password and phone number; a new password (newpwd) replaces the old one. */
    private void signIn(HttpExchange ex, Map<String, String> q, boolean encryptedToken) throws IOException {
        Account a = accounts.get(q.getOrDefault("uid", ""));
        int code;
        if (a == null || !a.password.equals(q.get("pwd")) || !a.telNo.equals(q.getOrDefault("telno", ""))) {
            code = SIGN_IN_NG;
        } else if (a.locked) {
            code = LOCKED;
        } else {
            code = OK;
            if (q.containsKey("newpwd") && !q.get("newpwd").isBlank()) a.password = q.get("newpwd");
            a.token = randomText(24);
        }
        CommunityApiStub.send(ex, 200, result(code == OK ? a : null, code, code == OK ? "OK" : "NG", encryptedToken));
    }

    /** A ResponseResult; the encrypted-token forms send the cookie value URL-safe Base64 encoded. */
    private String result(Account a, int code, String message, boolean encryptedToken) {
        String token = a == null ? "" : a.token;
        String value = encryptedToken
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8)) : token;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expires = a == null ? "" : format.format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        return "{\"result\":{\"cookie\":{\"domain\":\"\",\"expires\":" + CommunityApiStub.quote(expires)
                + ",\"key\":\"token\",\"path\":\"/\",\"secure\":true,\"value\":" + CommunityApiStub.quote(value) + "},"
                + "\"registrationid\":" + CommunityApiStub.quote(a == null ? "" : a.registrationId)
                + ",\"registrationidvalidflag\":" + (a != null && !a.registrationId.isEmpty() ? 1 : 0)
                + ",\"uid\":" + CommunityApiStub.quote(a == null ? "" : a.uid)
                + ",\"initialpwd\":" + CommunityApiStub.quote(a == null ? "" : a.password)
                + ",\"migratedflag\":0},"
                + "\"status\":{\"errordetailcode\":\"\",\"erroritem\":\"\",\"returncode\":" + code
                + ",\"returnmessage\":" + CommunityApiStub.quote(message) + "}}";
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}
