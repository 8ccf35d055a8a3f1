/*
 * Blank test: null, empty and whitespace-only strings all count as blank.
 */
package cn.com.zaltalor.idaas.oidc.utils;

/**
 * 字符串工具类。
 */
public class StringUtils {

    /**
     * 判断字符串是否为 null、空串或只含空白字符。
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
