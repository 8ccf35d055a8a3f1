package cn.com.zaltalor.idaas.oidc.utils;

/**
 * 参数断言工具类。
 */
public class Asserts {

    /**
     * 断言字符串有内容，否则抛出 IllegalArgumentException。
     *
     * @param value   待校验的值
     * @param message 校验失败时的异常消息
     */
    public static void hasText(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
