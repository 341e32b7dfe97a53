package com.quatera.pokey.configuration;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the API requests with the API key and secret that were set last.
 */
public class Signature {

    private static String apiKey = "";
    private static String apiSecret = "";

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void setApiSecret(String secret) {
        apiSecret = secret;
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * @return the hex HMAC-SHA256, made with the API secret, of the method, path and body
     */
    public static String sign(String method, String path, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] hash = mac.doFinal((method + "\n" + path + "\n" + body).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
