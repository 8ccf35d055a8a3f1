/*
 * Tests the client end to end against the identity provider stub, which is started in-process on a
 * free loopback port before all tests and stopped after them. One client built from the stub's
 * issuer is shared. Each test signs in its own user through login to get a fresh one-time code,
 * since the stub consumes a code on its first exchange.
 */
package cn.com.zaltalor.idaas.oidc;

import cn.com.zaltalor.idaas.oidc.exception.JsonException;
import cn.com.zaltalor.idaas.oidc.exception.OAuth2Exception;
import cn.com.zaltalor.idaas.oidc.pojo.IdTokenClaim;
import cn.com.zaltalor.idaas.oidc.pojo.OidcTokenResponse;
import cn.com.zaltalor.idaas.oidc.pojo.OidcUserInfo;
import cn.com.zaltalor.idaas.oidc.utils.JsonUtils;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.IdpStub;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class OidcClientTest {

    /**
     * Must be the same on authorization and token requests, because the stub compares the
     * redirect_uri sent with the code to the one stored with it.
     */
    private static final String REDIRECT_URI = "http://localhost:8080/callback";
    private static HttpServer idp;
    private static String issuer;
    private static OidcClient client;

    @BeforeAll
    static void start() throws Exception {
        idp = IdpStub.start(0, "client", "secret");
        // Built from the port actually bound, so it matches the issuer the stub advertises in
        // discovery.
        issuer = "http://localhost:" + idp.getAddress().getPort();
        client = new OidcClient(issuer, "client", "secret", REDIRECT_URI);
    }

    @AfterAll
    static void stop() {
        idp.stop(0);
    }

    /** 以 user 登录，返回重定向带回的授权码。 */
    private static String login(String user, String nonce) throws Exception {
        // The stub signs in whoever login_hint names and redirects at once; state is derived from
        // the user but is never checked here.
        String url = client.buildAuthorizationUrl("state-" + user, nonce) + "&login_hint=" + user;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
    }

    @Test
    void constructorResolvesMetadataAndRejectsBlankArguments() {
        // Both endpoints come from the stub's discovery document, so the metadata holds what
        // discovery returned.
        assertEquals(URI.create(issuer + "/token"), client.getOidcProviderMetadata().getTokenEndpointURI());
        assertEquals(URI.create(issuer + "/userinfo"), client.getOidcProviderMetadata().getUserInfoEndpointURI());
        // Each argument in turn is blank in a different form (spaces, empty, null or tab), and
        // each must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new OidcClient(" ", "c", "s", REDIRECT_URI));
        assertThrows(IllegalArgumentException.class, () -> new OidcClient("http://localhost:1", "", "s", REDIRECT_URI));
        assertThrows(IllegalArgumentException.class, () -> new OidcClient(issuer, "c", null, REDIRECT_URI));
        assertThrows(IllegalArgumentException.class, () -> new OidcClient(issuer, "c", "s", "\t"));
    }

    @Test
    void buildAuthorizationUrl() {
        String url = client.buildAuthorizationUrl("s1", "n1");
        assertTrue(url.startsWith(issuer + "/authorize?"));
        // redirect_uri must be URL-encoded, with : and / as %3A and %2F; the checks are substring
        // matches, so parameter order does not matter.
        for (String param : new String[]{"response_type=code", "scope=openid", "client_id=client",
                "redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fcallback", "state=s1", "nonce=n1"}) {
            assertTrue(url.contains(param), param);
        }
    }

    @Test
    void getTokenByCode() throws Exception {
        String code = login("alice", "n1");
        OidcTokenResponse token = client.getTokenByCode(code);
        assertNotNull(token.getAccessToken());
        assertNotNull(token.getRefreshToken());
        assertNotNull(token.getIdToken());
        // The first exchange consumed the code, so reusing it gives invalid_grant, with the
        // server's description as the message.
        OAuth2Exception reused = assertThrows(OAuth2Exception.class, () -> client.getTokenByCode(code));
        assertEquals("invalid_grant", reused.getErrorCode());
        assertEquals("授权码无效或已使用", reused.getMessage());
        OidcClient wrongSecret = new OidcClient(issuer, "client", "wrong", REDIRECT_URI);
        // A new code is needed since the last one is spent; the wrong secret fails client
        // authentication, giving invalid_client.
        String other = login("alice", "n1");
        assertEquals("invalid_client",
                assertThrows(OAuth2Exception.class, () -> wrongSecret.getTokenByCode(other)).getErrorCode());
    }

    @Test
    void validateIdToken() throws Exception {
        String idToken = client.getTokenByCode(login("bob", "n2")).getIdToken();
        IdTokenClaim claim = client.validateIdToken(idToken, "n2");
        assertEquals("bob", claim.getSub());
        assertTrue(claim.getAud().contains("client"));
        assertEquals("n2", claim.getNonce());
        // A blank nonce skips the nonce comparison and still returns the claims, while a different
        // nonce must be refused.
        assertEquals("bob", client.validateIdToken(idToken, " ").getSub());
        assertThrows(Exception.class, () -> client.validateIdToken(idToken, "other"));
        // Swaps bob for eve in the decoded payload and re-encodes it under the old signature, so
        // only the signature check can reject it.
        String[] parts = idToken.split("\\.");
        String altered = Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8").replace("bob", "eve").getBytes("UTF-8"));
        assertThrows(Exception.class, () -> client.validateIdToken(parts[0] + "." + altered + "." + parts[2], "n2"));
    }

    @Test
    void getUserInfo() throws Exception {
        OidcTokenResponse token = client.getTokenByCode(login("carol", "n3"));
        OidcUserInfo userInfo = client.getUserInfo(token.getAccessToken());
        assertEquals("carol", userInfo.getSub());
        assertEquals("carol", userInfo.getPreferredUsername());
        assertEquals("carol@example.com", userInfo.getEmail());
        assertEquals("invalid_token",
                assertThrows(OAuth2Exception.class, () -> client.getUserInfo("unknown")).getErrorCode());
    }

    @Test
    void fromJsonRejectsMalformedJson() {
        assertThrows(JsonException.class, () -> JsonUtils.fromJson("{", IdTokenClaim.class));
    }
}
