package com.calvodex.ciem;

import host.CIEMServer;
import org.json.JSONObject;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/** The program as the README starts it, once per test run, on a free port and the tests' database. */
public final class TestServer {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;

    private TestServer() {
    }

    /** Starts the program unless it runs already; gives the base URL of its web server. */
    public static synchronized String base() throws Exception {
        if (base == null) {
            int port = freePort();
            CIEMServer.start(port, freePort());
            base = "http://127.0.0.1:" + port;
        }
        return base;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** GET of a path with its query, e.g. "/ciem/api/getTestApi"; the reply as JSON. */
    public static JSONObject get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + pathAndQuery)).GET());
    }

    /** POST of form parameters given as name, value, name, value, ... */
    public static JSONObject post(String path, String... params) throws Exception {
        StringJoiner form = new StringJoiner("&");
        for (int i = 0; i < params.length; i += 2) {
            form.add(URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        String body = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body().trim();
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }
}
