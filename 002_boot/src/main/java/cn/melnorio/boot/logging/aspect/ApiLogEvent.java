/*
 * Application event that carries one finished ApiLogBody from ApiLogFilter to its listeners; the
 * one-argument constructor leaves the body null.
 */
package cn.melnorio.boot.logging.aspect;

import cn.melnorio.boot.logging.model.ApiLogBody;

import org.springframework.context.ApplicationEvent;

/**
 * api log 事件
 *
 * @see ApplicationEvent
 * @see ApiLogBody
 */
public class ApiLogEvent extends ApplicationEvent {
    private static final long serialVersionUID = 5193566497170207204L;
    private ApiLogBody apiLogBody;

    public ApiLogEvent(Object source) {
        super(source);
    }

    /**
     * ApiLogFilter passes itself as the source.
     */
    public ApiLogEvent(Object source, ApiLogBody apiLogBody) {
        this(source);
        this.apiLogBody = apiLogBody;
    }

    public ApiLogBody getApiLogBody() {
        return apiLogBody;
    }
}
