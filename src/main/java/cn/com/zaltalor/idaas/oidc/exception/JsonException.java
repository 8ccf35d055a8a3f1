package cn.com.zaltalor.idaas.oidc.exception;

/**
 * 自定义异常类，用于处理与JSON操作相关的错误。
 * 这个异常扩展了RuntimeException，这意味着它不需要被显式捕获或声明为throws。
 */
public class JsonException extends RuntimeException {

    /**
     * 构造一个新的 JsonException 实例。
     *
     * @param msg 错误消息，描述了异常的原因
     */
    public JsonException(String msg) {
        // Used when there is no underlying exception to carry.
        super(msg);
    }

    /**
     * 使用指定的消息和原因构造一个新的 JsonException 实例。
     *
     * @param msg 错误消息，描述了异常的原因
     * @param e   异常的原因
     */
    public JsonException(String msg, Throwable e) {
        // Keeps the original exception as the cause so its stack trace is not lost.
        super(msg, e);
    }
}
