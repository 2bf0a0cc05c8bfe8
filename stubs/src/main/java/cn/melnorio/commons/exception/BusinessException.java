/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.exception;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A business failure; its code and message reach the caller only when it is shown (a status
 * enum's always is).
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private boolean show = false;
    private final Integer errorCode;
    private final String errorDesc;

    public BusinessException(String errorDesc) {
        this((Integer) null, errorDesc, null);
    }

    public BusinessException(String errorDesc, Throwable cause) {
        this((Integer) null, errorDesc, cause);
    }

    public BusinessException(Integer errorCode, String errorDesc) {
        this(errorCode, errorDesc, null);
    }

    /**
     * A numeric text code is kept as its number.
     */
    public BusinessException(String errorCode, String errorDesc, Throwable cause) {
        this(NumberUtils.isDigits(errorCode) ? Integer.valueOf(errorCode) : null, errorDesc, cause);
    }

    /**
     * 001_boot's status enum; its text code is kept as its number.
     */
    public BusinessException(cn.melnorio.commons.constants.enums.ApiStatusEnum status) {
        this(status.getCode(), status.getWarnMsg(), null);
        this.show = true;
    }

    public BusinessException(ICodeEnum status) {
        this(status.getCode(), status.getMessage(), null);
        this.show = true;
    }

    public BusinessException(Integer errorCode, String errorDesc, Throwable cause) {
        super(errorDesc, cause);
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public boolean isShow() {
        return show;
    }

    public BusinessException withShow(boolean show) {
        this.show = show;
        return this;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
