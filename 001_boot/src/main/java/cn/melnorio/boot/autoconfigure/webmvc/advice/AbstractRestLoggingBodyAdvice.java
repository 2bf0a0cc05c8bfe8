package cn.melnorio.boot.autoconfigure.webmvc.advice;

/**
 * @ 描述：请求/响应日志打印基类
 */
public abstract class AbstractRestLoggingBodyAdvice {

    /**
     * 换行符
     */
    protected static final String WRAP = "\n";

}
