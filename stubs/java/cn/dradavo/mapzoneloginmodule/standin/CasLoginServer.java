package cn.dradavo.mapzoneloginmodule.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Stand-in for the CAS sign-in service (the maker's server, not available here): a small HTTP server on loopback
 * that answers the calls LoginCAS, RegisterModel and ModifyPasswordActivity make: getPublicKey.do, auth.do,
 * getUserInfo.do and updatePassword.do (form fields version/param, answer "1001{json}"), and the registration
 * calls /mobile/getPublicKey, /checkTel, /mobile/sendPhoneCode, /mobile/apply. sendPhoneCode makes a code for the
 * number and sends it as a text message, printed on standard output; apply registers the number only with that
 * code. Passwords arrive RSA-encrypted with its own key pair, byte order reversed, as hex. Accounts are added with
 * addUser.
 */
public class CasLoginServer {

    public static class Account {
        public String password;
        public String userId;
        public String userName;
        public String zqCode;
        public String zqName;
        public String userTel;
        public boolean mustChangePassword;
    }

    private final HttpServer server;
    private final KeyPair keyPair;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    // the registration code sent to each phone number, and the last text message it got
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public CasLoginServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), readForm(exchange));
                } catch (Exception e) {
                    body = "1001" + new JSONObject(map("status", "0", "msg", String.valueOf(e))).toString();
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** Service address for LoginCAS.init / LoginCAS.SERVICE, e.g. http://127.0.0.1:PORT/AppService/ */
    public String getServiceUrl() {
        return getHost() + "/AppService/";
    }

    /** host:port, the value of the GET_SERVICE_IP setting */
    public String getHostAndPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String getHost() {
        return "http://" + getHostAndPort();
    }

    public Account addUser(String user, String password, String userName, String zqCode, String zqName) {
        Account account = new Account();
        account.password = password;
        account.userId = "u" + (accounts.size() + 1);
        account.userName = userName;
        account.zqCode = zqCode;
        account.zqName = zqName;
        accounts.put(user, account);
        return account;
    }

    /** The last text message sent to this phone number (what its owner reads), or null. */
    public synchronized String lastMessage(String phone) {
        return messages.get(phone);
    }

    public Account getUser(String user) {
        return accounts.get(user);
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String path, Map<String, String> form) throws Exception {
        if (path.endsWith("/mobile/getPublicKey")) {
            RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
            return "{\"success\":true,\"datas\":{\"module\":\"" + key.getModulus().toString(16) + "\",\"empoent\":\""
                    + key.getPublicExponent().toString(16) + "\"}}";
        }
        if (path.endsWith("/checkTel")) {
            return "{\"success\":" + !accounts.containsKey(form.get("utel")) + "}";
        }
        if (path.endsWith("/mobile/sendPhoneCode")) {
            // the text message with the code goes to the number; it shows on standard output, beside the addresses
            String code = String.format("%06d", random.nextInt(1000000));
            String message = "【注册】您的验证码是" + code;
            synchronized (this) {
                codes.put(form.get("utel"), code);
                messages.put(form.get("utel"), message);
            }
            System.out.println("text message to " + form.get("utel") + ": " + message);
            return "{\"success\":true}";
        }
        if (path.endsWith("/mobile/apply")) {
            synchronized (this) {
                String code = codes.get(form.get("utel"));
                if (code == null || !code.equals(form.get("telcode"))) {
                    return "{\"success\":false,\"msg\":\"验证码错误\"}";
                }
                codes.remove(form.get("utel"));
            }
            addUser(form.get("utel"), decrypt(form.get("upwd")), form.get("utel"), "", "");
            return "{\"success\":true}";
        }
        JSONObject param = new JSONObject(form.get("param"));
        JSONObject actionParam = param.getJSONObject("actionParam");
        String action = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
        Map<String, Object> data = new HashMap<>();
        data.put("version", "1001");
        if ("getPublicKey".equals(action)) {
            action = "publicKey";
            RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
            data.put("publicKey", new JSONObject(map("module", key.getModulus().toString(16),
                    "empoent", key.getPublicExponent().toString(16))));
            data.put("status", "1");
        } else if ("auth".equals(action) || "updatePassword".equals(action)) {
            Account account = accounts.get(actionParam.optString("name"));
            if (account == null || !account.password.equals(decrypt(actionParam.optString("password")))) {
                data.put("status", "-1");
                data.put("msg", "用户名或者密码出错");
            } else if ("updatePassword".equals(action)) {
                account.password = decrypt(actionParam.getString("newPassword"));
                account.mustChangePassword = false;
                data.put("status", "1");
            } else if (account.mustChangePassword) {
                data.put("status", "5");
                data.put("msg", "请修改密码");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                data.put("status", "1");
                data.put("token", token);
            }
        } else if ("getUserInfo".equals(action)) {
            Account account = tokens.get(actionParam.optString("token"));
            if (account == null) {
                data.put("status", "0");
                data.put("msg", "token无效");
            } else {
                data.put("status", "1");
                data.put("zqCode", account.zqCode);
                data.put("zqName", account.zqName);
                data.put("userName", account.userName);
                data.put("userId", account.userId);
                if (account.userTel != null) {
                    data.put("userTel", account.userTel);
                }
            }
        } else {
            data.put("status", "0");
            data.put("msg", "unknown action " + action);
        }
        JSONObject result = new JSONObject();
        result.put("action", action);
        // 用户名或密码错误时外层状态也为-1（同步登录只看外层状态）
        result.put("status", "-1".equals(data.get("status")) ? "-1" : "1");
        result.put("actionData", new JSONObject(data));
        return "1001" + result.toString();
    }

    //十六进制密文 -> RSA解密 -> 字节倒序
    private String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] plain = cipher.doFinal(data);
        byte[] reversed = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            reversed[plain.length - i - 1] = plain[i];
        }
        return new String(reversed, StandardCharsets.UTF_8);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : out.toString("UTF-8").split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, Object> map(String... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
