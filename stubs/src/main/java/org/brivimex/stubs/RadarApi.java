// Stands in for the BriviMex report API.
package org.brivimex.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RadarApi {
    public final HttpServer server;
    private final String keyId;
    private final Mac mac = Mac.getInstance("HmacSHA256");
    private final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    private final Set<String> nonces = new HashSet<>();
    private int reports;

    public RadarApi(int port, String keyId, String secret) throws Exception {
        this.keyId = keyId;
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        Headers h = x.getRequestHeaders();
        String time = String.valueOf(h.getFirst("X-Radar-Time")), nonce = h.getFirst("X-Radar-Nonce"), base = time + "\n" + nonce + "\n" + HexFormat.of().formatHex(sha256.digest(body));
        String problem = !x.getRequestMethod().equals("POST") || !"a=report".equals(x.getRequestURI().getQuery()) ? "not a report"
            : !keyId.equals(h.getFirst("X-Radar-Key")) ? "unknown key"
            : !HexFormat.of().formatHex(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(h.getFirst("X-Radar-Signature")) ? "bad signature"
            : !time.matches("\\d{1,12}") || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) > 300 ? "time out of range"
            : !nonces.add(nonce) ? "nonce used before" : null;
        if (problem == null) System.out.println(new String(body, StandardCharsets.UTF_8));
        byte[] answer = (problem == null ? "{\"summary\":\"report " + ++reports + " stored (" + body.length + " bytes)\"}" : "{\"message\":\"" + problem + "\"}").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(problem == null ? 200 : 401, answer.length);
        x.getResponseBody().write(answer);
        x.close();
    }

    public static void main(String[] args) throws Exception { System.out.println("RadarApi on port " + new RadarApi(Integer.parseInt(args[0]), args[1], args[2]).server.getAddress().getPort()); }
}
