/*
 * Stand-in for the operator's dealer service (sign-in and billing): a plain replacement, not a
 * rebuild. It listens on 127.0.0.1 at the port and path of the app's R.string.url, reads each
 * request's req with the app's own Encryption and key, and answers with encrypted JSON computed
 * from the request and from stubs/dealer-data.json (reloaded at each start). Sign-in codes are
 * printed on the console. It also starts SimService, the SIM service stand-in.
 */
package stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import mn.gmobile.gdealer.R;
import mn.gmobile.gdealer.utils.Encryption;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealerService implements HttpHandler {

    private static DealerService instance;

    public JSONObject data;
    /** Codes issued for a number, by login from an unknown device or by a password reset. */
    public final Map<String, String> codes = new HashMap<>();
    /** Ids of the users signed in. */
    public final Set<String> sessions = new HashSet<>();
    /** The crash reports received. */
    public final List<String> crashes = new ArrayList<>();
    /** Paths answered with this HTTP status instead, or with the connection dropped for 0. */
    public final Map<String, Integer> failures = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, JSONObject> checks = new HashMap<>();
    private final Encryption encryption = new Encryption();
    private final Random random = new Random();
    private String key, base;

    /** Starts both stand-ins once, on the app's addresses, and reloads the data file. */
    public static synchronized DealerService start(Context context) throws Exception {
        if (instance == null) {
            instance = new DealerService();
            URI url = URI.create(context.getString(R.string.url));
            instance.base = url.getPath();
            serve(url, instance);
            serve(URI.create(context.getString(R.string.sim_url)), new SimService(instance));
        }
        synchronized (instance) {
            instance.key = context.getString(R.string.key);
            instance.data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/dealer-data.json")), StandardCharsets.UTF_8));
            instance.codes.clear();
            instance.sessions.clear();
            instance.crashes.clear();
            instance.failures.clear();
            instance.checks.clear();
        }
        return instance;
    }

    private static void serve(URI url, HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), handler);
        server.start();
    }

    static void reply(HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(base.length());
            Integer failure = failures.get(path);
            if (failure != null) {
                if (failure == 0) exchange.close();
                else reply(exchange, failure, "failed");
                return;
            }
            if (path.equals("user/resetPassword/response")) {
                reply(exchange, 200, resetPassword(multipart(exchange)).toString());
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String request = encryption.Decrypt(key, URLDecoder.decode(query.substring(query.indexOf("req=") + 4), "UTF-8"));
            String answer = answer(path, request).toString();
            reply(exchange, 200, URLDecoder.decode(encryption.Encrypt(key, answer), "UTF-8"));
        } catch (Exception e) {
            reply(exchange, 400, e.toString());
        }
    }

    private JSONObject answer(String path, String request) throws Exception {
        if (path.equals("user/errorMsg/response")) {
            crashes.add(request);
            return ok();
        }
        JSONObject in = new JSONObject(request);
        if (path.equals("user/login/response")) return login(in);
        JSONObject user = user("id", in.optString("user_id"));
        if (user == null || !sessions.contains(user.getString("id"))) return errors("Login required");
        switch (path) {
            case "user/logout/response":
                sessions.remove(user.getString("id"));
                return ok();
            case "balance/index/response":
                return ok().put("balance", user.getInt("balance"));
            case "category/index/response":
                return ok().put("category", data.getJSONArray("categories"));
            case "product/index/response":
                JSONArray products = data.getJSONObject("products").optJSONArray(in.getString("category_id"));
                return products == null ? errors("Бүтээгдэхүүн олдсонгүй.") : ok().put("products", products);
            case "charge/check/response":
                return check(user, in);
            case "charge/charge/response":
                return charge(user, in);
            case "incentive/index/response":
                return ok().put("info", data.getJSONArray("incentives"));
            case "purchase/index/response":
                return ok().put("purchase", user.getJSONArray("purchases"));
            case "orderDetail/index/response":
                return ok().put("orderDetail", user.getJSONArray("orders"));
            case "user/changePassword/response":
                if (!user.getString("password").equals(in.getString("old_password")))
                    return errors("Хуучин нууц үг буруу байна.");
                if (!in.getString("new_password").equals(in.getString("confirm_password")))
                    return errors("Шинэ нууц үг таарахгүй байна.");
                user.put("password", in.getString("new_password")).put("oldpass", 1);
                return ok();
            default:
                return errors("Unknown request: " + path);
        }
    }

    private JSONObject login(JSONObject in) throws Exception {
        String username = in.getString("username");
        JSONObject user = user("username", username);
        if (user == null) return errors("Хэрэглэгч бүртгэлгүй байна.");
        if (!user.getString("password").equals(in.getString("password"))) return errors("Нууц үг буруу байна.");
        JSONArray devices = user.getJSONArray("devices");
        if (!devices.toString().contains(JSONObject.quote(in.getString("deviceid")))) {
            if (!in.getString("confirm").equals(codes.get(username))) {
                issueCode(username);
                return new JSONObject().put("status", "auth").put("errors", new JSONArray().put("Баталгаажуулах код илгээлээ."));
            }
            devices.put(in.getString("deviceid"));
            codes.remove(username);
        }
        sessions.add(user.getString("id"));
        JSONObject info = new JSONObject();
        for (String name : new String[]{"id", "username", "fname", "lname", "oldpass"}) info.put(name, user.get(name));
        return ok().put("user_info", info);
    }

    private JSONObject check(JSONObject user, JSONObject in) throws Exception {
        String name = "Төлбөр төлөх";
        String amount = in.getString("amount");
        for (JSONArray products : iterate(data.getJSONObject("products"))) {
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("id").equals(in.getString("product_id"))) {
                    name = products.getJSONObject(i).getString("name");
                    amount = products.getJSONObject(i).getString("price");
                }
            }
        }
        JSONArray errors = new JSONArray();
        if (!in.getString("phone_number").matches("\\d{8}")) errors.put("Утасны дугаар буруу байна.");
        if (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) == 0) errors.put("Дүн буруу байна.");
        else if (Integer.parseInt(amount) > user.getInt("balance")) errors.put("Үлдэгдэл хүрэлцэхгүй байна.");
        if (errors.length() > 0) return new JSONObject().put("status", "error").put("errors", errors);
        String checkId = String.valueOf(checks.size() + 1);
        String token = Integer.toHexString(random.nextInt());
        checks.put(checkId, new JSONObject().put("name", name).put("amount", Integer.parseInt(amount))
                .put("phone_number", in.getString("phone_number")).put("token_code", token));
        return ok().put("product_check", new JSONObject().put("check_id", Integer.parseInt(checkId))
                .put("token_code", token).put("phone_number", in.getString("phone_number")));
    }

    private JSONObject charge(JSONObject user, JSONObject in) throws Exception {
        JSONObject check = checks.get(in.getString("check_id"));
        if (check == null || !check.getString("token_code").equals(in.getString("token_code")) || !"1".equals(in.optString("terms")))
            return errors("Гүйлгээ олдсонгүй.");
        int balance = user.getInt("balance");
        if (check.getInt("amount") > balance) return errors("Үлдэгдэл хүрэлцэхгүй байна.");
        checks.remove(in.getString("check_id"));
        user.put("balance", balance - check.getInt("amount"));
        user.getJSONArray("orders").put(new JSONObject().put("product_name", check.getString("name"))
                .put("mobile", check.getString("phone_number")).put("price", String.valueOf(check.getInt("amount")))
                .put("cash", String.valueOf(balance))
                .put("created_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return ok();
    }

    /** user/resetPassword: plain JSON. confirm "-1" issues a code; a right code with confirm_check "1" sets the password. */
    private JSONObject resetPassword(Map<String, String> form) throws Exception {
        String username = form.get("username");
        JSONObject user = user("username", username);
        if (user == null) return errors("Хэрэглэгч бүртгэлгүй байна.");
        if (form.get("confirm").equals("-1")) {
            issueCode(username);
            return new JSONObject().put("status", "auth");
        }
        if (!form.get("confirm").equals(codes.get(username))) return errors("Код буруу байна.");
        if (form.get("confirm_check").equals("0")) return ok().put("info", "Код баталгаажлаа.");
        if (form.get("new_password").isEmpty() || !form.get("new_password").equals(form.get("confirm_password")))
            return errors("Нууц үг таарахгүй байна.");
        user.put("password", form.get("new_password"));
        codes.remove(username);
        return ok().put("info", "Нууц үг солигдлоо.");
    }

    private void issueCode(String username) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(username, code);
        System.out.println("DealerService: code for " + username + ": " + code);
    }

    private JSONObject user(String field, String value) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString(field).equals(value)) return users.getJSONObject(i);
        }
        return null;
    }

    private static List<JSONArray> iterate(JSONObject object) throws Exception {
        List<JSONArray> values = new ArrayList<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) values.add(object.getJSONArray(keys.next()));
        return values;
    }

    private static Map<String, String> multipart(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int name = part.indexOf("name=\"");
            if (name < 0) continue;
            form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n")));
        }
        return form;
    }

    static byte[] readAll(HttpExchange exchange) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "successfull");
    }

    private static JSONObject errors(String error) throws Exception {
        return new JSONObject().put("status", "error").put("errors", new JSONArray().put(error));
    }
}
