/*
 * Holds the claims of an ID token as nullable fields, so a claim the token lacks stays null. When
 * bound with JsonUtils, the JSON member auth_time fills authTime through the snake_case naming
 * rule, and unknown claims are skipped.
 */
package cn.com.zaltalor.idaas.oidc.pojo;

import java.util.List;

/**
 * ID 令牌中的声明。
 */
public class IdTokenClaim {

    /** 颁发者 */
    private String iss;

    /** 用户标识 */
    private String sub;

    /** 受众，即客户端ID */
    private List<String> aud;

    /** 过期时间（秒） */
    private Long exp;

    /** 签发时间（秒） */
    private Long iat;

    /** 认证时间（秒） */
    private Long authTime;

    /** 随机数 */
    private String nonce;

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    /**
     * Holds one element when aud arrived as a single string, as in the stub's tokens, because
     * JsonUtils accepts a lone value where a list is expected.
     */
    public List<String> getAud() {
        return aud;
    }

    public void setAud(List<String> aud) {
        this.aud = aud;
    }

    public Long getExp() {
        return exp;
    }

    public void setExp(Long exp) {
        this.exp = exp;
    }

    public Long getIat() {
        return iat;
    }

    public void setIat(Long iat) {
        this.iat = iat;
    }

    public Long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(Long authTime) {
        this.authTime = authTime;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
