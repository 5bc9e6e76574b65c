// Stand-in for the token server, which cannot be had here.
package com.syviren.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the token server, which cannot be had here (127.0.0.1:18088):
 * POST /api/token/create with {device_num, trans_type, trans_value} answers a 20-digit token as
 * text, as the message service does for AmiTokenService; POST /api/token/get with TokenService's
 * signed body {device, trans_type, amount, ...} answers {"token": ...}. The token is computed
 * from the device, type and value; an empty device number gets HTTP 400. Run with
 * mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.syviren.stubs.TokenServerStub
 */
public class TokenServerStub {

    public static final int PORT = 18088;

    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("token server stand-in on 127.0.0.1:" + PORT);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/token/create", exchange -> {
            JSONObject request = read(exchange);
            String token = token(request.getString("device_num"), request.getString("trans_type"), request.getString("trans_value"));
            answer(exchange, token, token);
        });
        server.createContext("/api/token/get", exchange -> {
            JSONObject request = read(exchange);
            String token = token(request.getString("device"), request.getString("trans_type"), request.getString("amount"));
            JSONObject body = new JSONObject();
            body.put("token", token);
            answer(exchange, token, body.toJSONString());
        });
        server.start();
    }

    /**
     * 20 digits from the MD5 of device, type and value; null for an empty device number.
     */
    public static String token(String device, String transType, String transValue) {
        if (device == null || device.isEmpty()) {
            return null;
        }
        BigInteger md5 = new BigInteger(1, DigestUtils.md5(device + "|" + transType + "|" + transValue));
        return String.format("%020d", md5.mod(BigInteger.TEN.pow(20)));
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        return JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, String token, String body) throws IOException {
        byte[] bytes = (token == null ? "device number is empty" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(token == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
