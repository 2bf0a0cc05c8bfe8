/*
 * Business exception for token advice that extends BusinessException directly, not
 * BootRuntimeException; its shorter constructors delegate to the three-argument one with a null
 * code and, optionally, a null cause.
 */
package cn.melnorio.boot.exception;

import cn.melnorio.commons.exception.BusinessException;

public class TokenAdviceRuntimeException extends BusinessException {

    private static final long serialVersionUID = 1265899140579939012L;

    public TokenAdviceRuntimeException(String desc) {
        this(null, desc, null);
    }

    public TokenAdviceRuntimeException(String desc, Throwable t) {
        this(null, desc, t);
    }

    public TokenAdviceRuntimeException(String code, String desc, Throwable e) {
        super(code, desc, e);
    }
}
