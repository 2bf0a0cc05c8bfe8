/*
 * Extends BusinessException directly rather than BootRuntimeException, so handlers catching
 * BootRuntimeException miss it; shorter constructors fill the missing code or cause with null.
 */
package cn.melnorio.boot.exception;

import cn.melnorio.commons.exception.BusinessException;

public class CipherAdviceRuntimeException extends BusinessException {

    private static final long serialVersionUID = 2483933564232542683L;

    public CipherAdviceRuntimeException(String desc) {
        this(null, desc, null);
    }

    public CipherAdviceRuntimeException(String code, String desc) {
        this(code, desc, null);
    }

    public CipherAdviceRuntimeException(String code, String desc, Throwable t) {
        super(code, desc, t);
    }
}
