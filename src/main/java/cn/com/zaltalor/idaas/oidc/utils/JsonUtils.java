/*
 * Turns JSON text into an instance of the given class through one shared, preconfigured mapper. It
 * wraps every failure, from malformed text to a type mismatch, in a JsonException that keeps the
 * cause.
 */
package cn.com.zaltalor.idaas.oidc.utils;

import cn.com.zaltalor.idaas.oidc.exception.JsonException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * JSON 工具类：JSON 成员名为下划线风格，未知成员忽略，单个值可绑定到列表。
 */
public class JsonUtils {

    /**
     * Configured once and then only read, which Jackson allows across threads; the single-value
     * option lets a string aud bind to a List.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    /**
     * 将 JSON 字符串转换为指定类型的对象。
     *
     * @throws JsonException 如果解析失败
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new JsonException("JSON 解析失败: " + e.getMessage(), e);
        }
    }
}
