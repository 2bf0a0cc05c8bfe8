/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.exception;

/**
 * A status with a code and a message.
 */
public interface ICodeEnum {

    Integer getCode();

    String getMessage();
}
