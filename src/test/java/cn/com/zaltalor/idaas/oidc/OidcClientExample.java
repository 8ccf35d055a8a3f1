/*
 * Runs one authorization code sign-in against the issuer given as an argument. Acting as the
 * browser, it requests the authorization URL with login_hint and reads the code from the redirect,
 * so the provider must redirect at once, as the local stub does. The code goes to getTokenByCode,
 * the ID token goes to validateIdToken with the same nonce, and the access token goes to
 * getUserInfo.
 */
package cn.com.zaltalor.idaas.oidc;

import cn.com.zaltalor.idaas.oidc.exception.OAuth2Exception;
import cn.com.zaltalor.idaas.oidc.pojo.IdTokenClaim;
import cn.com.zaltalor.idaas.oidc.pojo.OidcTokenResponse;
import cn.com.zaltalor.idaas.oidc.pojo.OidcUserInfo;

import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * 示例：按 Web 应用的方式走完单点登录流程。
 * 参数：ISSUER CLIENT_ID CLIENT_SECRET REDIRECT_URI USER
 */
public class OidcClientExample {

    public static void main(String[] args) throws Exception {
        OidcClient client = new OidcClient(args[0], args[1], args[2], args[3]);
        // Fresh random values for each run: state is compared with the one echoed in the redirect,
        // and nonce with the one inside the ID token.
        String state = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();
        // 1、生成授权地址，将用户引导至认证中心
        String url = client.buildAuthorizationUrl(state, nonce);
        System.out.println("授权地址: " + url);
        // 扮演浏览器：以 USER 登录，认证中心重定向回 redirectUri 并带上 code 和 state
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "&login_hint="
                + URLEncoder.encode(args[4], "UTF-8")).openConnection();
        // Redirects stay unfollowed so that the Location header, the redirect URI carrying code
        // and state, can be read instead of being requested.
        connection.setInstanceFollowRedirects(false);
        AuthenticationSuccessResponse response = AuthenticationResponseParser
                .parse(new URI(connection.getHeaderField("Location"))).toSuccessResponse();
        // A different state means the redirect does not answer this request, so its code is not
        // exchanged.
        if (!state.equals(response.getState().getValue())) {
            System.out.println("state 不一致，停止");
            return;
        }
        // Only OAuth2Exception, the server's error reply, is caught; any other failure propagates
        // out of main.
        try {
            // 2、使用 code 获取 token
            OidcTokenResponse token = client.getTokenByCode(response.getAuthorizationCode().getValue());
            System.out.println("access_token: " + token.getAccessToken() + ", token_type: " + token.getTokenType()
                    + ", expires_in: " + token.getExpiresIn() + ", scope: " + token.getScope()
                    + ", refresh_token: " + token.getRefreshToken());
            // 3、校验 ID 令牌
            IdTokenClaim claim = client.validateIdToken(token.getIdToken(), nonce);
            System.out.println("ID 令牌: sub=" + claim.getSub() + ", aud=" + claim.getAud() + ", nonce=" + claim.getNonce());
            // 4、获取用户信息
            OidcUserInfo userInfo = client.getUserInfo(token.getAccessToken());
            System.out.println("用户信息: sub=" + userInfo.getSub() + ", name=" + userInfo.getName()
                    + ", email=" + userInfo.getEmail());
        } catch (OAuth2Exception e) {
            System.out.println("错误: " + e.getErrorCode() + " " + e.getMessage());
        }
    }
}
