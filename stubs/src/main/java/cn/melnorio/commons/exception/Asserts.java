/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * Throws BizException (code 400, or the given status) when a condition fails.
 */
public class Asserts {

    private static final int BAD_REQUEST = 400;

    private Asserts() {
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new BizException(BAD_REQUEST, message);
        }
    }

    public static void isTrue(boolean expression, ICodeEnum status) {
        if (!expression) {
            throw new BizException(status);
        }
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    public static void notBlank(String text, String message) {
        isTrue(StringUtils.isNotBlank(text), message);
    }
}
