/*
 * Checked exception that carries an optional error code, a description and a flag for whether that
 * description may be shown to users.
 */
package cn.melnorio.boot.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 业务异常
 * </p>
 */
public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 是否对用户展示
     */
    private boolean show = false;

    /**
     * 错误代码
     */
    private String errorCode;

    /**
     * 错误描述
     */
    private String errorDesc;

    public BusinessException(String errorDesc) {
        this(null, errorDesc, null);
    }

    public BusinessException(String errorDesc, Throwable t) {
        this(null, errorDesc, t);
    }

    public BusinessException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public BusinessException(String errorCode, String errorDesc, Throwable e) {
        // Suppression is disabled, and a stack trace is recorded only when a cause is given.
        super(errorDesc, e, false, (e != null) ? true : false);
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;

    }

    public boolean isShow() {
        return show;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public BusinessException withShow(boolean isShow) {
        this.show = isShow;
        return this;
    }

    public String showMsg(String defaultMsg) {
        // A hidden error gives the caller's fallback plus any code, so "Busy" with code E01
        // becomes "Busy[E01]". A shown error returns its description alone.
        return isShow() ? this.getErrorDesc() : defaultMsg + (StringUtils.isBlank(errorCode) ? "" : "[" + getErrorCode() + "]");
    }

}
