/*
 * Holds the user profile returned for an access token. Under the snake_case rule in JsonUtils,
 * preferredUsername and phoneNumber fill from preferred_username and phone_number, and absent
 * members stay null.
 */
package cn.com.zaltalor.idaas.oidc.pojo;

/**
 * 用户信息：openid 与 profile 范围的标准声明。
 */
public class OidcUserInfo {

    /** 用户标识 */
    private String sub;

    /** 姓名 */
    private String name;

    /** 用户名 */
    private String preferredUsername;

    /** 邮箱 */
    private String email;

    /** 手机号 */
    private String phoneNumber;

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreferredUsername() {
        return preferredUsername;
    }

    public void setPreferredUsername(String preferredUsername) {
        this.preferredUsername = preferredUsername;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Null with the local identity provider stub, whose user info reply has no phone_number
     * member.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
