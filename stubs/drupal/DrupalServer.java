// Stand-in for the Drupal site's user login service (the real server can't be reached here).
// A small HTTP server on 127.0.0.1 that signs in the accounts it is given, checking the password.
//   java stubs/drupal/DrupalServer.java PORT NAME:PASSWORD [NAME:PASSWORD ...]
// POST /api/user/login with the form fields username and password answers 200 with the session
// and the user as JSON, or 401 for a wrong name or password. As on Drupal, the name matches in any
// letter case and the answer carries the account's own name.
package drupal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class DrupalServer {
    private final LinkedHashMap<String, String> accounts = new LinkedHashMap<>();
    private final HttpServer server;

    public DrupalServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/user/login", this::login);
        server.start();
    }

    /** The address to set as Drupal.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        HashMap<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String name = form.get("username");
        for (String account : accounts.keySet()) {
            if (account.equalsIgnoreCase(name)) {
                name = account;
            }
        }
        String password = accounts.get(name);
        if (!"POST".equals(exchange.getRequestMethod()) || password == null || !password.equals(form.get("password"))) {
            send(exchange, 401, "[\"Wrong username or password.\"]");
            return;
        }
        int uid = 1 + new java.util.ArrayList<>(accounts.keySet()).indexOf(name);
        send(exchange, 200, String.format("{\"sessid\":\"%s\",\"session_name\":\"SESS%d\",\"user\":{\"uid\":\"%d\",\"name\":\"%s\",\"status\":\"1\"}}",
                UUID.randomUUID(), uid, uid, name.replace("\\", "\\\\").replace("\"", "\\\"")));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = java.util.Arrays.copyOfRange(args, 1, args.length);
        DrupalServer server = new DrupalServer(Integer.parseInt(args[0]), accounts);
        System.out.println("Drupal stand-in listening at " + server.baseUrl());
    }
}
