/*
 * A checked exception used throughout code generation. Besides the standard message and cause, it
 * carries an optional error code and a description.
 */
package cn.melnorio.boot.maven.commons.exceptions;

/**
 * 代码生成器异常类
 *
 *
 */
public class CodeGenException extends Exception {
    /**
     * 序列号
     */
    private static final long serialVersionUID = 1L;

    /**
     * 异常代码
     */
    private String errorCode;

    /**
     * 异常描述
     */
    private String errorDesc;


    /**
     * @param errorDesc 异常描述
     */
    public CodeGenException(String errorDesc) {
        // This has the same effect as the three-argument form with a null code and a null cause.
        this(errorDesc, null);
    }

    public CodeGenException(String errorDesc, Throwable t) {
        this(null, errorDesc, t);
    }


    /**
     * @param errorCode 异常代码
     * @param errorDesc 异常描述
     */
    public CodeGenException(String errorCode, String errorDesc, Throwable e) {
        // The description is also the exception message, so getMessage and getErrorDesc return the
        // same text.
        super(errorDesc, e);
        this.errorDesc = errorDesc;
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

}
