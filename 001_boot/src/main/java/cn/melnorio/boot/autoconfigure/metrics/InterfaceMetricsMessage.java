/*
 * Carries one failure report about a method call: where it happened (class, method name, parameter
 * signature) and the stack trace, plus context set afterwards through setters (application, env,
 * host, desc, limit, interval). The constructor fills only the method-derived fields and the
 * trace, and time is stamped when the object is created. equals and hashCode both go through
 * getKey, which joins application name, env, class, method and parameter signature with "@". Two
 * reports of the same method in the same application and env are therefore equal, whatever their
 * time, trace, host, desc or thresholds. This lets instances group repeated failures in hash-based
 * collections, as long as the key fields are not changed after insertion.
 */
package cn.melnorio.boot.autoconfigure.metrics;

import cn.melnorio.commons.exception.ExceptionUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;

/**
 * 接口度量消息
 *
 */
public class InterfaceMetricsMessage implements Cloneable {
    /**
     * 应用名称
     */
    private String applicationName;
    /**
     * 服务器HOST
     */
    private String host;
    /**
     * 部署环境
     */
    private String env;
    /**
     * className
     */
    private String className;
    /**
     * 方法名称
     */
    private String methodName;
    /**
     * 方法签名
     */
    private String paramsSign;
    /**
     * 错误堆栈
     */
    private String trace;
    /**
     * 描述信息
     */
    private String desc;
    /**
     * 度量时间，毫秒时间戳
     */
    private String time = System.currentTimeMillis() + "";
    /**
     * 时间间隔，单位毫秒
     */
    private Long interval = 300_000L;
    /**
     * 次数阈值
     */
    private Long limit = 100L;


    /**
     * A null method gives empty class, method and signature strings, and a null throwable gives an
     * empty trace, so the key fields are never null after construction.
     */
    public InterfaceMetricsMessage(Method method, Throwable throwable) {
        this.className = method == null ? "" : method.getDeclaringClass().getName();
        this.methodName = method == null ? "" : method.getName();
        this.paramsSign = method == null ? "" : calParamSign(method);
        this.trace = throwable != null ? ExceptionUtils.getStackTrace(throwable, 7_000) : "";
    }

    /**
     * Builds the signature from Class.getName of each parameter type. For example, pay(String,
     * int) gives "(java.lang.String,int)", and array types appear in JVM form such as
     * "[Ljava.lang.String;".
     */
    private String calParamSign(Method method) {
        final Parameter[] parameters = method.getParameters();
        // No parameters gives "()"; this early return also keeps the comma trimming below away
        // from an empty list.
        if (parameters == null || parameters.length == 0) {
            return "()";
        }
        final StringBuffer params = new StringBuffer("(");
        Arrays.stream(parameters).forEach(parameter -> {
            params.append(parameter.getType().getName()).append(",");
        });
        // Removes the comma appended after the last type; at least one type is present here.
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
        if (!(o instanceof InterfaceMetricsMessage)) {
            return false;
        }
        final InterfaceMetricsMessage that = (InterfaceMetricsMessage) o;
        // Only the key is compared; time, trace, host, desc, limit and interval play no part in
        // equality.
        return StringUtils.equals(getKey(), that.getKey());
    }

    @Override
    public int hashCode() {
        final String key = getKey();
        // String concatenation never yields null, so this is always the key's own hash, which
        // keeps hashCode consistent with equals.
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy; each field is a String or a Long.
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
