/*
 * Stand-in for the web game's server, which can't be had here: a small HTTP server on a loopback
 * port that answers the three calls the app makes (login_post, push_token, payment_native) from the
 * state it keeps while it runs. Any other path, or a call that is not a POST, gets a 404.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    private static final Pattern PRODUCT = Pattern.compile("\"productId\"\\s*:\\s*\"[^\"]*\\.product_coin_\\d+\"");
    private static final Pattern TOKEN = Pattern.compile("\"purchaseToken\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer http;
    /** Every call as "path body", in the order it came. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The headers of the newest call. */
    public volatile Headers lastHeaders;
    /** uid to {pass, udid}. */
    private final Map<String, String[]> customers = new HashMap<String, String[]>();
    /** uid to {active_flag, device_token}. */
    private final Map<String, String[]> pushTokens = new HashMap<String, String[]>();
    private final Set<String> countedTokens = new HashSet<String>();

    public GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(path + " " + body);
        lastHeaders = exchange.getRequestHeaders();
        // The app sends its form values as they are, without URL-encoding.
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }

        String answer = null;
        if (exchange.getRequestMethod().equals("POST")) {
            if (path.equals("/customers/login_post")) {
                answer = login(form.get("data[Customer][uid]"), form.get("data[Customer][pass]"), form.get("data[Customer][udid]"));
                if (answer.contains("\"OK\"")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + UUID.randomUUID() + "; Path=/");
                }
            } else if (path.equals("/callbacks/push_token")) {
                answer = pushToken(form.get("uid"), form.get("active_flag"), form.get("device_token"));
            } else if (path.equals("/callbacks/payment_native")) {
                answer = payment(form.get("uid"), form.get("signed_data"));
            }
        }

        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** A udid alone signs up; uid and udid log in; uid, pass and udid move the customer to the udid. */
    private String login(String uid, String pass, String udid) {
        String[] customer = uid == null ? null : customers.get(uid);
        if (uid == null && udid != null) {
            uid = String.valueOf(100000 + customers.size());
            customer = new String[]{UUID.randomUUID().toString().substring(0, 8), udid};
            customers.put(uid, customer);
        } else if (customer == null || udid == null) {
            return "{\"result\":\"NG\"}";
        } else if (pass == null) {
            return customer[1].equals(udid) ? "{\"result\":\"OK\"}" : "{\"result\":\"NG\"}";
        } else if (customer[0].equals(pass)) {
            customer[1] = udid;
        } else {
            return "{\"result\":\"NG\"}";
        }
        return "{\"result\":\"OK\",\"uid\":\"" + uid + "\",\"pass\":\"" + customer[0] + "\"}";
    }

    private String pushToken(String uid, String activeFlag, String deviceToken) {
        if (uid == null || !customers.containsKey(uid)) {
            return "{\"result\":\"NG\"}";
        }
        pushTokens.put(uid, new String[]{activeFlag, deviceToken});
        return "{\"result\":\"OK\"}";
    }

    /** A coin purchase counts once: its token seen again is NG, yet may still be consumed. */
    private String payment(String uid, String signedData) {
        Matcher token = TOKEN.matcher(signedData == null ? "" : signedData);
        if (uid == null || !customers.containsKey(uid) || !PRODUCT.matcher(signedData).find() || !token.find()) {
            return "{\"result\":\"NG\",\"consume\":\"NG\"}";
        }
        if (!countedTokens.add(token.group(1))) {
            return "{\"result\":\"NG\",\"consume\":\"OK\"}";
        }
        return "{\"result\":\"OK\",\"consume\":\"OK\"}";
    }
}
