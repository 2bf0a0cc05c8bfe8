/*
 * Business exception for boot code whose shorter constructors delegate to the three-argument one,
 * passing a null code and, for the one-argument form, a null cause.
 */
package cn.melnorio.boot.exception;

import cn.melnorio.commons.exception.BusinessException;

public class BootRuntimeException extends BusinessException {

    private static final long serialVersionUID = -7606413661663538311L;

    public BootRuntimeException(String desc) {
        this(null, desc, null);
    }

    public BootRuntimeException(String desc, Throwable t) {
        this(null, desc, t);
    }

    public BootRuntimeException(String code, String desc, Throwable e) {
        super(code, desc, e);
    }
}
