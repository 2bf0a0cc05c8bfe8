/*
 * Subclass of BootRuntimeException, so its handlers also catch this; the shorter constructors pass
 * null for the missing code or cause.
 */
package cn.melnorio.boot.exception;

public class DocAdviceRuntimeException extends BootRuntimeException {

    private static final long serialVersionUID = 1265899140579939012L;

    public DocAdviceRuntimeException(String desc) {
        this(null, desc, null);
    }

    public DocAdviceRuntimeException(String desc, Throwable t) {
        this(null, desc, t);
    }

    public DocAdviceRuntimeException(String code, String desc, Throwable e) {
        super(code, desc, e);
    }
}
