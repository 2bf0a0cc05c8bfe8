/*
 * Spring application event carrying one finished ApiLogBody, published by ApiLogFilter after each
 * logged request so listeners can store or forward it.
 */
package cn.melnorio.boot.logging.api;

import cn.melnorio.commons.domain.ApiLogBody;

import org.springframework.context.ApplicationEvent;

public class ApiLogEvent extends ApplicationEvent {

    private static final long serialVersionUID = 5193566497170207204L;

    private ApiLogBody apiLogBody;

    /**
     * This constructor leaves the body null.
     */
    public ApiLogEvent(Object source) {
        super(source);
    }

    public ApiLogEvent(Object source, ApiLogBody apiLogBody) {
        this(source);
        this.apiLogBody = apiLogBody;
    }

    public ApiLogBody getApiLogBody() {
        return apiLogBody;
    }
}
