/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.exception;

import cn.melnorio.commons.enums.ApiStatusEnum;

/**
 * A business failure whose code and message are always shown to the caller (the message-only
 * forms use FAILURE's code).
 */
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Integer errorCode;
    private final String errorDesc;

    public BizException(String errorDesc) {
        this(ApiStatusEnum.FAILURE.getCode(), errorDesc, null);
    }

    public BizException(String errorDesc, Throwable cause) {
        this(ApiStatusEnum.FAILURE.getCode(), errorDesc, cause);
    }

    public BizException(Integer errorCode, String errorDesc) {
        this(errorCode, errorDesc, null);
    }

    public BizException(ICodeEnum status) {
        this(status.getCode(), status.getMessage(), null);
    }

    public BizException(ICodeEnum status, Throwable cause) {
        this(status.getCode(), status.getMessage(), cause);
    }

    public BizException(Integer errorCode, String errorDesc, Throwable cause) {
        super(errorDesc, cause);
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
