/*
 * Stand-in for the API server, which can't be had here: a plain JDK program that keeps its state
 * in memory. It answers 401 to a wrong API key or request signature, registers devices for the
 * participants given at its start (by pincode, or by participant id with the device's details),
 * answers and records each device's user agreement, and serves a plain page at the user
 * agreement address.
 *
 * Start: java stubs/server/apiserver/ApiServer.java PORT API_KEY API_SECRET ID:PINCODE:KIND:USAGE ...
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    private static class Device {
        String id = UUID.randomUUID().toString();
        String authHash = UUID.randomUUID().toString().replace("-", "");
        String participant, kind, usageType, country, clientVersion;
        boolean acceptedUserAgreement = false;

        String json() {
            return "{\"id\":" + q(id) + ",\"auth_hash\":" + q(authHash) + ",\"kind\":" + q(kind)
                + ",\"usage_type\":" + q(usageType) + ",\"country\":" + q(country)
                + ",\"client_version\":" + q(clientVersion) + ",\"links\":{\"participant\":" + q(participant) + "}}";
        }
    }

    private final String apiKey;
    private final String apiSecret;
    /** Participant id to {id, pincode, kind, usage type}. */
    private final Map<String, String[]> participants = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();

    private ApiServer(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * Starts the server on 127.0.0.1 with the arguments of {@link #main}; port 0 takes a free port.
     */
    public static HttpServer start(String... args) throws IOException {
        ApiServer api = new ApiServer(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] participant = args[i].split(":");
            api.participants.put(participant[0], participant);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args);
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && path.equals("/user_agreement")) {
            reply(exchange, 200, "text/html", "<html><body><h1>User agreement</h1>"
                + "<p>Usage of this device is tracked for research.</p></body></html>");
            return;
        }
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))
            || !sign(method + "\n" + path + "\n" + body).equals(signature)) {
            reply(exchange, 401, "application/json", "{\"error\":\"wrong API key or signature\"}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        String clientVersion = exchange.getRequestHeaders().getFirst("X-Client-Version");
        String[] parts = path.split("/");
        Device device = null;
        if (method.equals("POST") && path.equals("/devices/pincode")) {
            for (String[] participant : participants.values()) {
                if (participant[1].equals(form.get("pincode"))) {
                    device = addDevice(participant[0], participant[2], participant[3], "", clientVersion);
                }
            }
        } else if (method.equals("POST") && path.equals("/devices") && participants.containsKey(form.get("participant"))) {
            device = addDevice(form.get("participant"), form.get("kind"), form.get("usage_type"),
                form.getOrDefault("country", ""), clientVersion);
        } else if (parts.length == 4 && parts[1].equals("devices") && parts[3].equals("user_agreement")
            && devices.containsKey(parts[2])) {
            Device agreed = devices.get(parts[2]);
            if (method.equals("PUT")) {
                agreed.acceptedUserAgreement = true;
            }
            reply(exchange, 200, "application/json", "{\"accepted_user_agreement\":" + agreed.acceptedUserAgreement + "}");
            return;
        }
        if (device == null) {
            reply(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        } else {
            reply(exchange, 201, "application/json", device.json());
        }
    }

    private Device addDevice(String participant, String kind, String usageType, String country, String clientVersion) {
        Device device = new Device();
        device.participant = participant;
        device.kind = kind;
        device.usageType = usageType;
        device.country = country;
        device.clientVersion = clientVersion;
        devices.put(device.id, device);
        return device;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String q(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
