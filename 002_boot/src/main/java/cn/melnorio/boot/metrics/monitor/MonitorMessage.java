/*
 * Carries one monitored failure. The constructor records the time, the method's class, name and
 * parameter-type signature, and the exception's stack trace. The aspect then fills in the
 * environment, application name, limit, interval and description through setters. Equality and
 * hash depend only on getKey, so two failures of the same method in the same application and env
 * compare equal whatever their time or trace.
 */
package cn.melnorio.boot.metrics.monitor;

import cn.melnorio.commons.exception.ExceptionUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;

/**
 * 监控数据模型
 */
public class MonitorMessage implements Cloneable {
    /**
     * 应用名称
     */
    private String applicationName;
    /**
     * 服务器
     */
    private String host;
    /**
     * 程序运行环境
     */
    private String env;
    /**
     * 类名
     */
    private String className;
    /**
     * 方法名
     */
    private String methodName;
    /**
     * 方法参数签名
     */
    private String paramsSign;
    /**
     * 异常栈
     */
    private String trace;
    /**
     * 监控描述
     */
    private String desc;
    /**
     * 发生时间戳
     */
    private String time;
    /**
     * 告警周期间隔(ms)
     */
    private Long interval = 5 * 60 * 1000L;
    /**
     * 周期告警频率峰值
     */
    private Long limit = 100L;

    public MonitorMessage(Method method, Throwable throwable) {
        // Epoch milliseconds as a decimal string, taken when the message is built.
        time = String.valueOf(System.currentTimeMillis());
        className = method == null ? "" : method.getDeclaringClass().getName();
        methodName = method == null ? "" : method.getName();
        // A null method leaves class, method and signature as empty strings, not null.
        paramsSign = method == null ? "" : calParamSign(method);
        // A null throwable gives an empty trace rather than null.
        trace = throwable == null ? "" : ExceptionUtils.getStackTrace(throwable, 7000);
    }

    /**
     * Joins the parameter types' Class names, so (String s, int n) becomes
     * "(java.lang.String,int)" and an int[] parameter appears as "[I".
     */
    private String calParamSign(Method method) {
        Parameter[] parameters = method.getParameters();
        if (parameters == null || parameters.length == 0) {
            return "()";
        }

        StringBuffer params = new StringBuffer("(");
        Arrays.stream(parameters).forEach(p -> params.append(p.getType().getName()).append(","));
        // Removes the comma appended after the last type; an empty list never reaches here because
        // of the early "()" return.
        params.deleteCharAt(params.length() - 1);
        params.append(")");

        return params.toString();
    }

    public String getKey() {
        return applicationName + "@"
                + (StringUtils.isBlank(env) ? "" : env) + "@"
                + (StringUtils.isBlank(className) ? "" : className) + "@"
                + (StringUtils.isBlank(methodName) ? "" : methodName) + "@"
                + (StringUtils.isBlank(paramsSign) ? "" : paramsSign);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MonitorMessage)) {
            return false;
        }

        MonitorMessage that = (MonitorMessage) o;
        // Messages with different time, trace, desc, limit or interval are still equal when their
        // keys match.
        return StringUtils.equals(this.getKey(), that.getKey());
    }

    @Override
    public int hashCode() {
        String key = getKey();
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow; it shares the String and Long fields, which are immutable.
        return super.clone();
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getHost() {
        return host;
    }

    public String getEnv() {
        return env;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getParamsSign() {
        return paramsSign;
    }

    public String getTrace() {
        return trace;
    }

    public String getDesc() {
        return desc;
    }

    public String getTime() {
        return time;
    }

    public Long getInterval() {
        return interval;
    }

    public Long getLimit() {
        return limit;
    }

    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setEnv(final String env) {
        this.env = env;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }

    public void setParamsSign(final String paramsSign) {
        this.paramsSign = paramsSign;
    }

    public void setTrace(final String trace) {
        this.trace = trace;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setTime(final String time) {
        this.time = time;
    }

    public void setInterval(final Long interval) {
        this.interval = interval;
    }

    public void setLimit(final Long limit) {
        this.limit = limit;
    }
}
