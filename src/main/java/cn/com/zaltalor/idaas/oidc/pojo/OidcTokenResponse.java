/*
 * Holds the token endpoint's reply to an authorization code exchange. Bound through JsonUtils, the
 * reply's snake_case members such as access_token, expires_in and id_token fill the matching
 * camelCase fields, extra members are skipped, and any member left out stays null.
 */
package cn.com.zaltalor.idaas.oidc.pojo;

/**
 * 令牌响应：授权码换取的令牌。
 */
public class OidcTokenResponse {

    /** 访问令牌 */
    private String accessToken;

    /** 令牌类型，如 Bearer */
    private String tokenType;

    /** 访问令牌有效期（秒） */
    private Long expiresIn;

    /** 授权范围 */
    private String scope;

    /** 刷新令牌 */
    private String refreshToken;

    /** ID 令牌 */
    private String idToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * The raw signed token; pass it with the expected nonce to validateIdToken to get its checked
     * claims.
     */
    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}
