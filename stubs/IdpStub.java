/*
 * 身份提供者（IdP）的替身，仅供示例与测试在本机使用，不是真正的认证中心。
 * 运行：java stubs/IdpStub.java PORT CLIENT_ID CLIENT_SECRET（issuer 为 http://localhost:PORT）
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class IdpStub {

    private final String issuer;
    private final String clientId;
    private final String clientSecret;
    private final KeyPair keyPair;
    /** 授权码 -> 授权请求参数（一次性） */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /** 访问令牌 -> 用户 */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private IdpStub(String issuer, String clientId, String clientSecret) throws GeneralSecurityException {
        this.issuer = issuer;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A new RSA key is made on each start, so tokens signed during an earlier run fail against
        // this run's published key.
        this.keyPair = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("IdP 替身已启动: http://localhost:" + server.getAddress().getPort());
    }

    /**
     * 在本机启动替身，port 为 0 时取空闲端口；issuer 为 http://localhost:端口，用 stop(0) 停止。
     */
    public static HttpServer start(int port, String clientId, String clientSecret) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        IdpStub idp = new IdpStub("http://localhost:" + server.getAddress().getPort(), clientId, clientSecret);
        server.createContext("/.well-known/openid-configuration", idp::discovery);
        server.createContext("/jwks", idp::jwks);
        server.createContext("/authorize", idp::authorize);
        server.createContext("/token", idp::token);
        server.createContext("/userinfo", idp::userInfo);
        server.start();
        return server;
    }

    private void discovery(HttpExchange ex) throws IOException {
        send(ex, 200, String.format("{\"issuer\":\"%1$s\",\"authorization_endpoint\":\"%1$s/authorize\","
                + "\"token_endpoint\":\"%1$s/token\",\"userinfo_endpoint\":\"%1$s/userinfo\",\"jwks_uri\":\"%1$s/jwks\","
                + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}", issuer));
    }

    private void jwks(HttpExchange ex) throws IOException {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        send(ex, 200, "{\"keys\":[" + json("kty", "RSA", "kid", "k1", "use", "sig", "alg", "RS256",
                "n", base64(key.getModulus().toByteArray()), "e", base64(key.getPublicExponent().toByteArray())) + "]}");
    }

    /** 代替登录页：以 login_hint 指定的用户登录，发放一次性授权码并重定向回客户端。 */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> request = params(ex.getRequestURI().getRawQuery());
        if (request.get("login_hint") == null) {
            send(ex, 400, error("invalid_request", "缺少 login_hint"));
            return;
        }
        // Unlike a real provider, this stub shows no login page and does not check client_id or
        // redirect_uri against a registration; whoever login_hint names is signed in and sent to
        // the given redirect_uri.
        String code = random();
        codes.put(code, request);
        String state = request.get("state");
        ex.getResponseHeaders().set("Location", request.get("redirect_uri") + "?code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] basic = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        // Only HTTP Basic client authentication is accepted, and grant_type is never read, whereas
        // a standard token endpoint requires it.
        if (basic.length != 2 || !clientId.equals(URLDecoder.decode(basic[0], "UTF-8"))
                || !clientSecret.equals(URLDecoder.decode(basic[1], "UTF-8"))) {
            send(ex, 401, error("invalid_client", "客户端认证失败"));
            return;
        }
        // Codes expire only by use, never by time, unlike a real provider.
        Map<String, String> grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (grant == null || !clientId.equals(grant.get("client_id"))
                || !grant.get("redirect_uri").equals(form.get("redirect_uri"))) {
            send(ex, 400, error("invalid_grant", "授权码无效或已使用"));
            return;
        }
        String user = grant.get("login_hint");
        long now = System.currentTimeMillis() / 1000;
        String header = base64(json("alg", "RS256", "typ", "JWT", "kid", "k1").getBytes(StandardCharsets.UTF_8));
        String payload = base64(json("iss", issuer, "sub", user, "aud", clientId, "iat", now, "exp", now + 300,
                "auth_time", now, "nonce", grant.get("nonce")).getBytes(StandardCharsets.UTF_8));
        String idToken = header + "." + payload + "." + base64(sign(header + "." + payload));
        String accessToken = random();
        // Access tokens here never expire or get revoked despite the reported expires_in, and the
        // refresh token is not stored, so no refresh grant can use it.
        accessTokens.put(accessToken, user);
        send(ex, 200, json("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600,
                "scope", grant.get("scope"), "refresh_token", random(), "id_token", idToken));
    }

    private void userInfo(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
        if (user == null) {
            send(ex, 401, error("invalid_token", "访问令牌无效"));
            return;
        }
        send(ex, 200, json("sub", user, "name", Character.toUpperCase(user.charAt(0)) + user.substring(1),
                "preferred_username", user, "email", user + "@example.com"));
    }

    private byte[] sign(String content) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String error(String code, String description) {
        return json("error", code, "errorDescription", description);
    }

    /** 按键值对生成 JSON 对象，值为 null 的成员略去。 */
    private static String json(Object... pairs) {
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                joiner.add(quote(pairs[i]) + ":" + (pairs[i + 1] instanceof Number ? pairs[i + 1] : quote(pairs[i + 1])));
            }
        }
        return joiner.toString();
    }

    private static String quote(Object value) {
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return base64(bytes);
    }
}
