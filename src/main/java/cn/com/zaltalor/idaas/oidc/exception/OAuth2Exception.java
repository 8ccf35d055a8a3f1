/*
 * Unchecked exception raised for an error reply from the OAuth2/OIDC server. It keeps the server's
 * error code in its own field and passes the description on as the exception message.
 */
package cn.com.zaltalor.idaas.oidc.exception;

/**
 * OAuth2/OIDC 服务器返回错误响应时抛出的异常，携带服务器的错误码，错误描述作为异常消息。
 */
public class OAuth2Exception extends RuntimeException {

    /**
     * 服务器返回的错误码，如 invalid_grant。
     */
    private final String errorCode;

    /**
     * @param errorCode        错误码
     * @param errorDescription 错误描述
     */
    public OAuth2Exception(String errorCode, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
